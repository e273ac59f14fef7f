package com.lansalor;

import com.lansalor.reader.CustomInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
    private Log           log;
    private HTTPContext   http;

    private Path[] contentDirs;
    private String[] contentDirNames;
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;

    private Path[]                cacheFiles;
    private RandomAccessFile      cacheData[];
    private Object                cacheDataLock[];

    /**
     * Keyed by thread ID, so each request thread sees its own URI prefix.
     */
    private Map<Long,String>      uriPrefixMap;

    private abstract class CachedItem {

        protected String        relativePath;
        protected long          lastModified;
        protected long          fileLength;

        protected CachedItem(String relativePath) {
            this.relativePath = relativePath;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public long getFileLength() {
            return fileLength;
        }

        public void setFileLength(long fileLength) {
            this.fileLength = fileLength;
        }

        public abstract void setCacheLocation(int cacheLocation);

        public abstract void readData(long expectedOffset) throws IOException;

        public abstract void writeData(DataOutputStream dataOut) throws IOException;
    }

    private interface CacheEntry {
        void setURIPrefix(String uri);

        String getURI();

        void readDataCache(DataInputStream in) throws IOException;

        void readData(long expectedOffset) throws IOException;

        void writeData(DataOutputStream dataOut) throws IOException;
    }

    private interface PictureInfo extends CacheEntry {
        String getMimeType();

        int getWidth();

        int getHeight();

        String getDLNAProfile();
    }

    private class PictureFileInfo extends CachedItem implements PictureInfo {
        private String        mimeType;
        private int           width;
        private int           height;
        private String        uriPrefix;
        private int           cacheLocation;

        public PictureFileInfo(String relativePath) {
            super(relativePath);
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public void setURIPrefix(String uriPrefix) {
            this.uriPrefix = uriPrefix;
        }

        @Override
        public String getURI() {
            return uriPrefix + HTTPContext.urlEncodePath(relativePath, '*');
        }

        public int getCacheLocation() {
            return cacheLocation;
        }

        @Override
        public void setCacheLocation(int cacheLocation) {
            this.cacheLocation = cacheLocation;
        }

        @Override
        public void readDataCache(DataInputStream in) throws IOException {
            lastModified = in.readLong();
            fileLength = in.readLong();
            mimeType = in.readUTF();
            width = in.readInt();
            height = in.readInt();
        }

        @Override
        public void readData(long expectedOffset) throws IOException {
            // The relative path is not read here, so the caller must already have consumed the
            // record length and path. The read order must match writeData.
            readDataCache(cacheIn);
            // After the last field the stream must sit exactly at the record's expected end. Any
            // drift means the cache layout does not match these fields.
            if (expectedOffset != cacheInStr.getOffset())
                throw new IOException("input cache file format error 5 at offset " + expectedOffset);

        }

        @Override
        public void writeData(DataOutputStream dataOut) throws IOException {
            DataOutputStream       dataOut2;
            ByteArrayOutputStream  byteout;

            // The record is built in memory first so its byte length can be written ahead of it as
            // an int.
            byteout = new ByteArrayOutputStream();
            dataOut2 = new DataOutputStream(byteout);

            dataOut2.writeUTF(relativePath);
            dataOut2.writeLong(lastModified);
            dataOut2.writeLong(fileLength);
            dataOut2.writeUTF(mimeType);
            dataOut2.writeInt(width);
            dataOut2.writeInt(height);

            // Example: path "a.jpg" with an empty mimeType gives 7 + 8 + 8 + 2 + 4 + 4 = 33, so 33
            // is written, then 33 bytes. writeUTF fails for strings over 65535 encoded bytes.
            dataOut.writeInt(dataOut2.size());
            byteout.writeTo(dataOut);
        }

        @Override
        public String getDLNAProfile() {
            // The profile is derived on every call and is never stored in the cache file.
            return computeDLNAProfile(mimeType, width, height);
        }
    }

    private class InfoFile extends CachedItem implements CacheEntry {
        private String       uriPrefix;
        private int           cacheLocation;

        public InfoFile(String relativePath) {
            super(relativePath);
        }

        @Override
        public void setURIPrefix(String uriPrefix) {
            this.uriPrefix = uriPrefix;
        }

        @Override
        public String getURI() {
            String        prefix;

            // The host prefix is looked up per calling thread. Threads with no map entry get the
            // fixed placeholder prefix.
            prefix = uriPrefixMap.get(Thread.currentThread().getId());
            if (prefix == null)
                prefix = "http://x.x.x.x:nnnn/";
            return prefix + uriPrefix + HTTPContext.urlEncodePath(relativePath, '*');
        }

        public int getCacheLocation() {
            return cacheLocation;
        }

        @Override
        public void setCacheLocation(int cacheLocation) {
            this.cacheLocation = cacheLocation;
        }

        @Override
        public void readDataCache(DataInputStream in) throws IOException {
            lastModified = in.readLong();
            fileLength = in.readLong();
        }

        @Override
        public void readData(long expectedOffset) throws IOException {
            readDataCache(cacheIn);
            if (expectedOffset != cacheInStr.getOffset())
                throw new IOException("input cache file format error 14 at offset " + expectedOffset);

        }

        @Override
        public void writeData(DataOutputStream dataOut) throws IOException {
            DataOutputStream       dataOut2;
            ByteArrayOutputStream  byteout;

            byteout = new ByteArrayOutputStream();
            dataOut2 = new DataOutputStream(byteout);

            // Example: path "a.jpg" gives 2 + 5 + 8 + 8 = 23, so the int 23 is followed by 23
            // bytes.
            dataOut2.writeUTF(relativePath);
            dataOut2.writeLong(lastModified);
            dataOut2.writeLong(fileLength);

            dataOut.writeInt(dataOut2.size());
            byteout.writeTo(dataOut);
        }
    }

    private String getCachedItemPath(int cacheLocation, boolean absolute) {
        int       index;
        int       offset;
        String    path;
        RandomFileInputStream  randomIn;
        DataInputStream        inData;
        
        // top 3 bits select the cache file, the low 29 bits give the offset within it
        index = cacheLocation >>> 29;
        offset = cacheLocation & 0x1fffffff;

        path = null;
        // Each data file has one lock because the stream reads from the shared RandomAccessFile,
        // so reads of the same file must not interleave.
        synchronized (cacheDataLock[index]) {
            randomIn = new RandomFileInputStream(cacheData[index], offset, log);
            try {
                inData = new DataInputStream(randomIn);
                // The two ints before the path are skipped unread; the read must land on the UTF
                // path.
                inData.readInt();
                inData.readInt();
                path = inData.readUTF();
            }
            catch (IOException e) {
                try {
                    // On a read failure the data file is closed, and path stays null.
                    cacheData[index].close();
                }
                catch (IOException e2) {

                }
                finally {
                    // The logged offset is the record offset plus the bytes consumed before the
                    // failure. It sits in finally so it is written even if close() throws.
                    log.errorEx("LansaLor: error 6 reading data cache file " + PathUtil.toString(cacheFiles[index].getFileName()) + " at offset " + (offset + randomIn.getOffset()), e);
                }
            }
        }

        if (absolute) {
            return contentDirs[index].resolve(path).toString();
        } else {
            return contentDirNames[index] + "/" + path;
        }
    }

}
