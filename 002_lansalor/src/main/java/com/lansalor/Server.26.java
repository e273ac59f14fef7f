package com.lansalor;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener{
    /**
     * All-zero pattern used to reject an unset address; it is compared against 8-byte address
     * buffers.
     */
    private static final byte[] MAC_ADDR_ZERO = new byte[8];
    private final static Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    
    /**
     * Evaluated once when the class loads.
     */
    private static final boolean isWindows = isWindows();
    private static final boolean isMacOSX = isMacOSX();
    
    private Log log;
    
    private boolean isQNAP;
    private boolean isSynology;
    private boolean isASUSTOR;
    private boolean isReadyNAS;
    private boolean isMelco;
    private boolean isLinux;
    private boolean isDocker;
    private boolean isLXC;
    
            
    // license file data and the platform data written into it
    public class FileData {
        
        private byte fileFormat;
        private byte[] fileBytes;

        /**
         * Returns null on success or an error text. The file holds the format byte followed by the
         * body. Closing the buffered stream also closes the file stream.
         */
        private String writeFileBytes(Path licFile) {
            String errorOut;
            log.debug("writing license file");                            
            OutputStream out;
            try{
                out = Files.newOutputStream(licFile);
            }catch(IOException err){      
                errorOut = "Error opening license file for writing: " + licFile;
                return errorOut;
            }
            try (BufferedOutputStream bos = new BufferedOutputStream(out)) {
                bos.write(fileFormat);
                bos.write(fileBytes);
            } catch(IOException err){
                errorOut = "Error writing to license file: " + licFile;
                return errorOut;
            }
            return null;    
        }

    
    
    
        /**
         * Record 0xE holds the UTF-8 model name. The length is written as one byte, so the encoded
         * name must stay under 256 bytes for the length to match. If no model is known, nothing is
         * written.
         */
        private void writeModel(DataOutputStream dataOut) throws IOException{
            String strModel = getModel();
            if(strModel != null){
                dataOut.writeByte(0xE);
                byte[] model = strModel.getBytes(UTF8_CHARSET);
                dataOut.writeByte(model.length);
                dataOut.write(model);
            }
        }

        /**
         * The first platform flag that is set decides the source, so Melco is checked before the
         * generic Windows and Linux cases. Returns null if no flag is set.
         */
        private String getModel(){
            String retVal = null;
            if(isMelco){ // isMelco
                retVal = getMelcoModel();
            }else if(isWindows){                
                retVal =  getWindowsModel();
            }else if(isSynology){ // Synology            
                retVal = getSynoModel();                
            }else if(isQNAP){ // QNAP
                retVal = getQNAPModel();
            }else if(isASUSTOR){ // ASUSTOR
                retVal = getASUSTORModel();
            }else if(isReadyNAS){ // ReadyNAS
                retVal =  getReadyNASModel();
            }else if(isLinux){ // Linux
                retVal = getLinuxModel();                
            }else if(isMacOSX){ // Mac
                retVal = getMacModel();
            }
            return retVal;
        }
                            
        /**
         * Looks for the "medel=" key on the kernel command line. Its value runs up to the next
         * space or the end of the line.
         */
        private String getMelcoModel(){
            // try get model from /proc/cmdline
            String retVal = null;
            BufferedReader br = null;                
            try{
                Path infoPath = Paths.get("/proc/cmdline");
                InputStream inStr = Files.newInputStream(infoPath);                                    
                br = new BufferedReader(new InputStreamReader(inStr, UTF8_CHARSET));                    
                String line;
                while((line = br.readLine()) != null) {
                    int medelIndex = line.indexOf("medel=");
                    if(medelIndex > 0){                            
                        int endindex = line.indexOf(' ', medelIndex + 6);
                        if(endindex == -1)
                            endindex = line.length();
                        retVal = line.substring(medelIndex + 6, endindex);
                        break;
                    }
                }                                
            }catch(IOException ex){
            }finally{
                if(br != null)            
                    try{br.close();}catch(IOException ex){}
            }        
            return retVal;
        }

        private String getWindowsModel(){
            String retVal = null;
            String model = System.getProperty("os.name");
            if(model != null){
                model = model.trim();
                if(!"".equals(model)){
                    retVal = model;
                }
            }                
            return retVal;    
        }

        private String getSynoModel(){
            String retVal = null;
            Path synoPath = Paths.get("/proc/sys/kernel/syno_hw_version");
            List<String> synoList;
            try{
                synoList = Files.readAllLines(synoPath);                
            }catch(IOException ex){
                synoList = null;                
            }
            // Only a one-line file is accepted; anything else yields null.
            if(synoList != null && synoList.size() == 1){
                retVal = synoList.get(0).trim();
            }
            return retVal;
        }

        private String getQNAPModel(){
            String model = getCommandOutput("/sbin/getcfg", "System Enclosure", "MODEL", "-f" , "/etc/model.conf");
            // An empty answer from the enclosure config means the second config query is tried.
            if("".equals(model)){
                model = getCommandOutput("/sbin/getcfg", "System", "Model");
            }
            model = model.trim();
            return ("".equals(model) ? null : model);
        }
            
        /**
         * Sources are tried in order until one gives a name: a Docker flag, markers in
         * /proc/version, /etc/issue, then os-release. LXC adds a suffix, or yields "Linux (LXC)"
         * when no name was found.
         */
        private String getLinuxModel(){
            if(isDocker)
                return "Linux (Docker)";
            String retVal = null;
            Path verPath = Paths.get("/proc/version");
            List<String> verList = null;
            try{
                verList = Files.readAllLines(verPath);
            }catch(IOException ex){
                log.debug("getLinuxModel: /proc/version not found");
            }
            if(verList != null && verList.size() > 0){
                String version = verList.get(0);
                if(version.contains("audiolinux")){
                    // test for AudioLinux
                    retVal = "AudioLinux";
                }else if(version.contains("GentooPlayer")){
                    // test for GentooPlayer
                    retVal = "GentooPlayer";
                }
            }
            if(retVal == null){
                Path infoPath = Paths.get("/etc/issue");
                List<String> infoList = null;
                try{
                    infoList = Files.readAllLines(infoPath);
                }catch(IOException ex){
                    log.debug("getLinuxModel: /etc/issue not found");
                }
                if(infoList != null && infoList.size() > 0){
                    String issue = infoList.get(0);
                    // Cuts the first issue line at the literal " \n" escape and keeps at most 30
                    // characters. Example: "Welcome to Foo \n \l" gives "Welcome to Foo".
                    int index = issue.indexOf(" \\n");
                    if(index > 0){
                        // limit the string to 30 chars
                        retVal =  issue.substring(0, index <= 30 ? index : 30);
                    }
                }
            }
            if(retVal == null){
                Path osPath = Paths.get("/etc/os-release");
                List<String> osList = null;
                try{
                    osList = Files.readAllLines(osPath);
                }catch(IOException ex){
                    log.debug("getLinuxModel: /etc/os-release not found");
                }
                if(osList != null){
                    for(int j = 0; j < osList.size(); j++){
                        String line = osList.get(j);
                        if(line.startsWith("PRETTY_NAME=\"")){
                            line = line.substring("PRETTY_NAME=\"".length());
                            // Strips the closing quote. An empty value such as PRETTY_NAME="" is
                            // skipped, but the search still ends there.
                            if(line.length() > 1 && line.charAt(line.length() - 1) == '"'){
                                retVal = line.substring(0, line.length() - 1);
                            }
                            break;
                        }
                    }
                }
            }       
            if(retVal != null)
                return isLXC ? retVal + " (LXC)" : retVal;
            return (isLXC ? "Linux (LXC)" : null);
        }
                        
        private String getMacModel(){
            String cmdOut = getCommandOutput("/usr/sbin/ioreg", "-c", "IOPlatformExpertDevice", "-d", "2");
            String sModel = "\"model\"";
            int modIdx = 0;
            // Scans the ioreg output line by line (LF) for a line starting with "model". Returns
            // the text between the next two quotes. Example: "model" = <"ABC1,2"> gives ABC1,2.
            while(modIdx < cmdOut.length()){
                int endIdx = cmdOut.indexOf((char) 0xa, modIdx);
                if(endIdx == -1)
                    endIdx = cmdOut.length();
                String sOut = cmdOut.substring(modIdx, endIdx).trim();
                if(sOut.startsWith(sModel)){
                    int modelIndex1 = sOut.indexOf('\"', sModel.length());
                    if(modelIndex1 > 0){
                        int modelIndex2 = sOut.indexOf('\"', modelIndex1 + 1);
                        if(modelIndex2 > 0 ){
                            return sOut.substring(modelIndex1 + 1, modelIndex2);
                        }
                    }
                }
                modIdx = endIdx + 1;
            }
            return null;
        }
        
                
        private String getASUSTORModel(){
            String model = getCommandOutput("/usr/bin/confutil", "-get", "/etc/default/nas.conf", "Basic", "Model").trim();
            return ("".equals(model) ? null : model);
        }
        
            
        private String getReadyNASModel(){        
            return getReadyNASInfo("model");
        }
        
            
        /**
         * The boot info file has "key: value" lines; the value of the first matching key is
         * returned, trimmed. A read failure returns an error text instead of null, so
         * getReadyNASModel passes that text on as the model.
         */
        private String getReadyNASInfo(String infoType){
            // get boot info and derive the requested information
            Path infoPath = Paths.get("/proc/sys/dev/boot/info");
            List<String> infoList;
            try{
               infoList = Files.readAllLines(infoPath);
            }catch(IOException ex){
                return "Error reading ReadyNAS system information: " + ex;
            }
            String value = null;
            for(int j = 0; j < infoList.size(); j++){
                // find the requested line
                String line = infoList.get(j);
                int tokenIndex = line.indexOf(':');
                if(tokenIndex < 0)
                    continue;
                String token = line.substring(0, tokenIndex);
                if(infoType.equals(token)){
                    // found token                        
                    value = line.substring(tokenIndex + 1).trim();
                    break;
                }                            
            }
            return value;
        }
        
        
        /**
         * Writes record 21 when an address is found. When none is found, it throws only if
         * checkLoopBack is set; otherwise nothing is written.
         */
        private void writeMacAddr1(DataOutputStream dataOut, boolean checkLoopBack, byte[] macAddrSys2) throws IOException{            
            byte[] byteAddrs = new byte[8];
            ByteBuffer bufAddrs = ByteBuffer.wrap(byteAddrs);
            String status = getMacAddr(bufAddrs, macAddrSys2);
            if(status == null){
                writeMacAddr(dataOut, 21, bufAddrs);
            }else{
                if(checkLoopBack){
                    throw new IOException(status);
                }
            }
        }
                
        
        /**
         * Record layout is a tag byte, a length byte, then that many bytes. The length is the
         * buffer position, so the buffer must be filled by put() and not flipped. Example: a
         * 6-byte address gives 21, 6, then the six bytes.
         */
        private void writeMacAddr(DataOutputStream dataOut, int addrNo, ByteBuffer bufAddrs) throws IOException{            
            dataOut.writeByte(addrNo);
            int addrLen = bufAddrs.position();
            dataOut.writeByte(addrLen);
            dataOut.write(bufAddrs.array(), 0, addrLen);
        }
        
        /**
         * Writes record 21 for the primary address, then record 22 for the first hardware device
         * whose address differs from it. Record 22 is left out when every device matches. Any
         * failure to find the primary address throws.
         */
        private void writeMacAddrs(DataOutputStream dataOut, byte[] macAddrSys2) throws IOException{            
            byte[] macBytes = new byte[8];
            ByteBuffer bufAddrs = ByteBuffer.wrap(macBytes);
            String status = getMacAddr(bufAddrs, macAddrSys2);
            if(status == null){
                log.debug("macaddr1: " + bytesToHex(Arrays.copyOf(macBytes, bufAddrs.position())));                
                writeMacAddr(dataOut, 21, bufAddrs);
                ArrayList<ByteBuffer> devList = new ArrayList<>();
                status = getMacAddrListDevices(devList);
                if(status != null)
                    throw new IOException(status);
                ByteBuffer macBuf2 = getMacAddr2(devList, bufAddrs);
                if(macBuf2 != null){
                    log.debug("macaddr2: " + bytesToHex(Arrays.copyOf(macBuf2.array(), macBuf2.position())));
                    writeMacAddr(dataOut, 22, macBuf2);
                }
            }else{
                throw new IOException(status);
            }            
        }
            
        /**
         * On success, puts a 6 or 8 byte address into byteBuffer and returns null. On failure,
         * returns a status text and leaves byteBuffer untouched. The caller's buffer must hold 8
         * bytes.
         */
        private String getMacAddr(ByteBuffer byteBuffer, byte[] macAddrSys2){
            String macFile = null;
            if(isMelco){ // isMelco
                macFile = "/sys/class/net/eth0/address";
            }else if(isQNAP){ // QNAP
                char machNo = '0';
                // Probes eth0 to eth9 and takes the first one with an address file. If none of the
                // ten exists, it returns an error.
                while(true){
                    macFile = String.format("/sys/class/net/eth%c/address", machNo);
                    if(new File(macFile).exists()){
                        break;
                    }else if(machNo == '9'){
                        return "platform data error 1g";
                    }else{
                        ++machNo;
                    }
                }
            }else if(isSynology){ // Synology
                macFile = "/proc/sys/kernel/syno_mac_address1";
            }else if(isLinux){
                String activeDevice = null;
                // Reads the outgoing interface from the "dev <name> " part of the route to a
                // public address. The fallback below is tried only when no name follows.
                String outRoute = getCommandOutput("/sbin/ip", "route", "get", "8.8.8.8");
                int devIndex = outRoute.indexOf("dev ");
                if(devIndex > 0){
                    int endIndex = outRoute.indexOf(' ', devIndex + 4);
                    if(endIndex > 0){
                        activeDevice = outRoute.substring(devIndex + 4, endIndex);
                    }                                        
                }
                if(activeDevice == null){
                    Path routePath = Paths.get("/proc/net/route");
                    List<String> routeList = null;
                    try{
                        routeList = Files.readAllLines(routePath);
                    }catch(IOException ex){
                    }
                    if(routeList != null){
                        int minMetric = -1;                            
                        for(int j = 0; j < routeList.size(); j++){
                            String line = routeList.get(j);
                            String[] flds = line.split("\t");                                
                            // In /proc/net/route, field 1 is the destination and field 7 the mask.
                            // Both all-zero marks a default route. The header line never matches
                            // because its field 1 is a column name.
                            if("00000000".equals(flds[1]) && "00000000".equals(flds[7])){
                                int metric = -1;
                                try{
                                    metric = Integer.parseInt(flds[6]);
                                }catch(NumberFormatException ex){
                                }         
                                if(metric < 0)
                                    log.debug("getMacAddr: incorrect metric: " + flds[6]);
                                // Of several default routes, the one with the lowest metric wins,
                                // and its interface name in field 0 is used.
                                if(minMetric == -1 || metric < minMetric){
                                    minMetric = metric;
                                    activeDevice = flds[0];
                                }
                            }
                        }
                    }
                }
                if(activeDevice != null){
                    macFile = "/sys/class/net/" + activeDevice + "/address";
                }
            }
            byte[] byteBuff = new byte[8];
            int retCode = 0;
            byte[] bytes = null;
            if(macFile != null){
                Path macPath = Paths.get(macFile);
                bytes = null;
                try{
                    bytes = Files.readAllBytes(macPath);                                        
                }catch(IOException ex){                                        
                }   
                if(bytes != null){
                    // Negative results are parse errors; otherwise the result is the number of
                    // address bytes decoded.
                    retCode = hexToBytes(bytes, byteBuff);
                    if(retCode == -1){
                        return "platform data error 1c";
                    }else if(retCode == -2){
                        return "platform data error 1d";
                    }else{
                        // An all-zero address counts as no address, so on Linux it falls through
                        // to macAddrSys2 or the first interface found.
                        if(Arrays.equals(byteBuff, MAC_ADDR_ZERO)){                                
                            retCode = 0;
                        }

                    }
                }
            }
            // Linux only: if no address came from a file, use the one passed in, or else the first
            // interface from the list.
            if(retCode == 0 && isLinux){
                if(macAddrSys2 != null){
                    byteBuff = macAddrSys2;
                    retCode = macAddrSys2.length;
                }else{
                    ArrayList<ByteBuffer> interfaceList = new ArrayList<>();
                    getMacAddrList(interfaceList);
                    if(interfaceList.size() > 0){
                        ByteBuffer bufBuff = interfaceList.get(0);
                        byte[] bytesBuff = bufBuff.array();
                        byteBuff = Arrays.copyOf(bytesBuff, bufBuff.position());
                        retCode = byteBuff.length;
                    }
                }
            }
            if(retCode == 0){
                return "platform data error 1a";
            }else if(retCode != 6 && retCode != 8){
                if(isSynology){
                    // try eth0 MAC address
                    log.debug("addrFile=" + macFile + " addrLen=" + retCode + " addrBytes=" + (new String(bytes)).trim());
                    macFile = "/sys/class/net/eth0/address";
                    Path macPath = Paths.get(macFile);
                    bytes = null;
                    try{
                        bytes = Files.readAllBytes(macPath);
                    }catch(IOException ex){
                    }
                    if(bytes != null){
                        retCode = hexToBytes(bytes, byteBuff);
                        log.debug("addrFile=" + macFile + " addrLen=" + retCode + " addrBytes=" + (new String(bytes)).trim());
                    }
                    if(retCode != 6 && retCode != 8 || Arrays.equals(byteBuff, MAC_ADDR_ZERO)){
                        return "platform data error 1f";
                    }
                }else{
                  return "platform data error 1e";
                }
            }      
            // Sets byteBuffer's position to the address length, which writeMacAddr later uses as
            // the record length.
            byteBuffer.put(byteBuff, 0, retCode);
            return null;            
        }

        /**
         * Tries the Java interface list first. The sysfs device scan runs only when interface
         * enumeration itself fails.
         */
        private String getMacAddrList(ArrayList<ByteBuffer> intList){ 
            if(getMacAddrListNifs(intList)){
                return null;
            }else{
                return getMacAddrListDevices(intList);                                
            }            
        }                        
        
        /**
         * Diagnostic only: logs every address source and writes nothing.
         */
        private void showMacAddrInfo(){
            getMacAddrListNifs(new ArrayList<>());
            ArrayList<ByteBuffer> devList = new ArrayList<>();
            String status = getMacAddrListDevices(devList);
            if(status != null)
                log.debug("showMacAddrInfo: " + status);
            byte[] bMacAdrs = new byte[8];
            ByteBuffer bMacBuff = ByteBuffer.wrap(bMacAdrs);            
            status = getMacAddr(bMacBuff, null);
            if(status == null){
                log.debug("showMacAddrInfo: macaddr1: " + bytesToHex(Arrays.copyOf(bMacAdrs, bMacBuff.position())));                
            }else{
                log.debug("showMacAddrInfo: " + status);                
            }
            ByteBuffer macBuf2 = getMacAddr2(devList, bMacBuff);                                    
            if(macBuf2 != null)
                log.debug("showMacAddrInfo: macaddr2: " + bytesToHex(Arrays.copyOf(macBuf2.array(), macBuf2.position())));
            
       } 
        
        /**
         * Each entry is an 8-byte buffer whose position is the address length. Interfaces that
         * fail individually are skipped. Returns false only when enumeration as a whole fails.
         */
        private boolean getMacAddrListNifs(ArrayList<ByteBuffer> intList){
            log.debug("getMacAddrListNifs: calling getNetworkInterfaces");
            try{
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while(interfaces.hasMoreElements()){                                
                    NetworkInterface nif = interfaces.nextElement();                                    
                    try{
                        byte[] hwAddress = nif.getHardwareAddress();
                        if(hwAddress != null){
                            int addrLen = hwAddress.length;
                            if(addrLen != 6 && addrLen != 8)
                                continue;
                            if(Arrays.equals(hwAddress, MAC_ADDR_ZERO))
                                continue;
                            byte[] byteAddrs = new byte[8];
                            ByteBuffer bufAddrs = ByteBuffer.wrap(byteAddrs);
                            bufAddrs.put(hwAddress, 0, addrLen);                                            
                            log.debug("getMacAddrListNifs: " + bytesToHex(Arrays.copyOf(bufAddrs.array(), bufAddrs.position())));
                            intList.add(bufAddrs);
                        }
                    }catch(SocketException ex){                                    
                    }
                }
                return true;
            }catch(SocketException ex){
                log.debug("getNetworkInterfaces error: " + ex);
                return false;
            }
        }
        
        /**
         * Returns the first entry whose length or bytes differ from firstBuf. Returns null for an
         * empty list or when all entries match.
         */
        private ByteBuffer getMacAddr2(ArrayList<ByteBuffer> devList, ByteBuffer firstBuf){
            int bufLen1 = firstBuf.position();
            byte[] byfer1 = firstBuf.array();
            for(int j = 0; j < devList.size(); j++){
                ByteBuffer secndBuf = devList.get(j);
                byte[] byfer2 = secndBuf.array();
                if(secndBuf.position() != bufLen1)
                    return secndBuf;
                for(int i = 0; i < bufLen1; i++)
                    if(byfer2[i] != byfer1[i])
                        return secndBuf;                                        
            }            
            return null;
        }
        
        /**
         * Unreadable address files are skipped. A parse error stops the scan and returns a status,
         * but entries added before it stay in intList. A directory error is only logged and
         * returns null.
         */
        private String getMacAddrListDevices(ArrayList<ByteBuffer> intList){            
            // get list of devices (skip virtual devices) and read the address file of each
            log.debug("getMacAddrListDevices: reading device files");
            String status = null;
            Path devPath = Paths.get("/sys/class/net");
            DirectoryStream.Filter<Path> devFilter = new DirectoryStream.Filter<Path>(){
                @Override
                public boolean accept(Path entry) throws IOException {
                    // Real network hardware has a "device" subdirectory in sysfs.
                    return Files.isDirectory(entry.resolve("device")); // exclude virtual devices
                }
            };                            
            try(DirectoryStream<Path> dirStr = Files.newDirectoryStream(devPath, devFilter)){
                Iterator<Path> itPath = dirStr.iterator();
                while(itPath.hasNext()){
                    Path nextPath = itPath.next();   
                    Path addrPath = nextPath.resolve("address");
                    byte[] byfer3 = null;
                    try{
                        byfer3 = Files.readAllBytes(addrPath);
                    }catch(IOException ex){
                        continue;
                    }
                    byte[] byteAddrs = new byte[8];                                             
                    int addrLen = hexToBytes(byfer3, byteAddrs);  
                    if(addrLen == -1){
                        status = "platform data error 3c";
                        break;
                    }else if(addrLen == -2){
                        status = "platform data error 3d";
                        break;
                    }
                    if(addrLen != 6 && addrLen != 8)
                        continue;
                    if(Arrays.equals(byteAddrs, MAC_ADDR_ZERO))
                        continue;
                    byte[] byteMacBuf = new byte[8];
                    ByteBuffer bufMac = ByteBuffer.wrap(byteMacBuf);
                    bufMac.put(byteAddrs, 0, addrLen);
                    log.debug("getMacAddrListDevices: " + bytesToHex(Arrays.copyOf(bufMac.array(), bufMac.position())));
                    intList.add(bufMac);
                }
            }catch(IOException ex){
                log.debug("getMacAddrListDevices: " + ex);
            }                            
            return status;
        }
                        
        /**
         * The serial is limited to 20 characters, checked before UTF-8 encoding. Record tag 0x17,
         * then a length byte. A missing serial throws only when checkSerial is set.
         */
        private void writeSerialNo(DataOutputStream dataOut, boolean checkSerial) throws IOException{
            String serial = getSerialNo();
            if(serial != null){
                if(serial.length() > 20)
                    throw new IOException("platform data error 2b");
                dataOut.writeByte(0x17);
                byte[] serialNo = serial.getBytes(UTF8_CHARSET);
                dataOut.writeByte(serialNo.length);
                dataOut.write(serialNo);                
            }else if(checkSerial){
                throw new IOException("platform data error 2a");
            }
        }

        /**
         * There is no Windows branch, so Windows always yields null here.
         */
        private String getSerialNo(){
            String retVal = null;
            if(isMelco) {
                retVal = getMelcoSerialNo();
            }else if(isSynology){ // Synology
                retVal = getSynoSerialNo();                
            }else if(isQNAP){ // QNAP
                retVal = getQNAPSerialNo();                
            }else if(isMacOSX){
                retVal = getMacSerialNo();    
            }else if(isASUSTOR){ // ASUSTOR
                retVal = getASUSTORSerialNo();                
            }else if(isReadyNAS){ // ReadyNAS                        
                retVal = getReadyNASSerialNo();                
            }else if(isLinux){ // Linux
                retVal = getLinuxSerialNo();                
            }
            return retVal;
        }        
    }
}
