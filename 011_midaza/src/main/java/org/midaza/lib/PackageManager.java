/*
 * Decides which packages can be installed, which update to offer and which newer program versions
 * to report. It reads installed-package data from the runtime and fetches package and update
 * property files over HTTP from a resource host. getAllPackagesMap turns the runtime's flat comma
 * string into one Properties per package, and getUpdatesMap groups those by update file. Every
 * remote file goes through urlLoadProperties, which appends server identity parameters. Offers are
 * throttled through a "checkedUpdates" property, written by UpdateOffer.writeOfferViewed and read
 * back by readCheckedUpdates. The resource prefix and server details are cached lazily in fields,
 * and newVersionInfoList is swapped under the instance lock.
 */
package org.midaza.lib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RepositoryException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeProxy;

/**
 * Manager class for packages.
 */
public class PackageManager
{
    private Log log;
    private Context context;
    private RuntimeProxy runtime;
    /**
     * May be null; getServerUDN and getServerPlatform then skip their lookups, so no udn or
     * platform parameter is added to URLs.
     */
    private String compName;
    /**
     * When non-null, checkedUpdates is read and written through context with comp instead of
     * through runtime with compName, and cycle-driven offer checks consult it for disabled
     * updates.
     */
    private RuntimeActions localRuntime;
    private Component comp;
    private String programName;
    /**
     * Built once from the "resourceHost" runtime property and reused for every packages/ and
     * updates/ URL.
     */
    private String resourcePrefix;
    /**
     * These three are fetched lazily; null means not fetched yet or the lookup failed, so the
     * lookup is retried on the next call.
     */
    private String serverUDN;
    private String serverPlatform;
    private String serverProduct;
    /**
     * Last stored result of getNewVersionInfo; it is replaced as a whole under the instance lock
     * and only copies are handed out.
     */
    private ArrayList<NewVersionInfo> newVersionInfoList = new ArrayList<NewVersionInfo>();

    private RuntimeActions systemRuntime;

    /**
     * PackageManager constructor.
     *
     * @param log Log instance
     * @param context Context instance
     * @param runtime runtime proxy instance
     * @param compName component name or null
     * @param localRuntime local runtime actions instance or null
     * @param comp current component instance or null
     */
    public PackageManager(Log log, Context context, RuntimeProxy runtime, String compName,
            RuntimeActions localRuntime, Component comp)
    {
        this.log = log;
        this.context = context;
        this.runtime = runtime;
        this.compName = compName;
        this.localRuntime = localRuntime;
        this.comp = comp;
        programName = context.getSystemProperty(".programName");
        // Remote property loading and network time both go through this service.
        systemRuntime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
    }

    /**
     * Get list of packages that are available for installation.
     *
     * @param nameList ArrayList into which package names are inserted
     * @return error message string or null
     * @throws RuntimeErrorException
     */
    public String getAvailablePackages(ArrayList<String> nameList) throws RuntimeErrorException
    {
        LinkedHashMap<String, Properties> pkgMap = new LinkedHashMap<String, Properties>();
        // Names are copied only on success, in the map's insertion order, which follows the order
        // of the remote .packages list.
        String errMsg = getAvailablePackages(pkgMap);
        if (errMsg == null)
        {
            for (String key : pkgMap.keySet())
            {
                nameList.add(key);
            }
        }
        return errMsg;
    }

    /**
     * Get list of packages that are available for installation.
     *
     * @param pkgMap  LinkedHashMap into which package names and properties are inserted
     * @return error message string or null
     * @throws RuntimeErrorException
     */
    public String getAvailablePackages(LinkedHashMap<String, Properties> pkgMap) throws RuntimeErrorException
    {
        log.debug("PackageManager: running getAvailablePackages");
        // The list of offered packages is fetched first; each listed name is later fetched as its
        // own .jmpkg file under the same prefix.
        String url = getResourcePrefix() + "packages/packages.properties";
        Properties pkgProps = new Properties();
        String errMsg = urlLoadProperties(url, pkgProps);
        if (errMsg != null)
        {
            log.debug(errMsg);
            // The detailed load error is only logged; the caller gets a fixed message.
            return "Unable to access the list of available packages";
        }
        // A missing or empty .packages value means nothing to offer, which is a success with
        // pkgMap left unchanged.
        String packages = pkgProps.getProperty(".packages", "");
        if ("".equals(packages))
        {
            log.debug("getAvailablePackages: no available packages");
            return null;
        }
        log.debug("getAvailablePackages: packages=" + packages);
        // Installed packages are used to skip names already installed or superseded by an equal or
        // newer installed version.
        Map<String, Properties> availPkgMap = getAllPackagesMap(".name,.version,.update,.updatePackage");
        // Splits on commas and trims each name; for example "a-1.0, b-2.0" yields "a-1.0" and then
        // "b-2.0", and a trailing comma ends the loop without an extra name.
        for (int ix = 0; ix < packages.length(); )
        {
            int nextIx = packages.indexOf(',', ix);
            if (nextIx == -1)
            {
                nextIx = packages.length();
            }
            String name = packages.substring(ix, nextIx).trim();
            ix = nextIx + 1;
            if (isPackageRequired(name, availPkgMap))
            {
                url = getResourcePrefix() + "packages/" + name + ".jmpkg";
                pkgProps = new Properties();
                errMsg = urlLoadProperties(url, pkgProps);
                // The first failed .jmpkg load aborts with the raw error, although packages
                // already put into pkgMap stay there.
                if (errMsg != null)
                {
                    return errMsg;
                }
                // Only packages whose requires and conflict lists the runtime accepts are added.
                if (validatePackage(name, pkgProps))
                {
                    pkgMap.put(name, pkgProps);
                }
            }
        }
        return null;
    }

    /**
     * Check whether an update is being offered.
     * The update file of the running program is checked first, then the remaining update files.
     * Nothing is checked while a runtime shutdown is in progress.
     *
     * @param userName user or logon name stored in the returned offer
     * @param calledByCycle true if called from a background cycle
     * @return UpdateOffer object if an update is offered or null otherwise
     * @throws RuntimeErrorException
     */
    public UpdateOffer checkUpdateOffer(String userName, boolean calledByCycle) throws RuntimeErrorException
    {
        UpdateOffer updOffer = null;
        if (!runtime.isShutdown())
        {
            updOffer = doCheckUpdateOffer(userName, calledByCycle);
        }
        return updOffer;
    }

    /**
     * Load properties from a URL.
     *
     * @param urlString url to load from
     * @param props Properties instance to put loaded properties into
     * @return null if successful or an error message if properties could not be loaded
     */
    public String urlLoadProperties(String urlString, Properties props)
    {
        String loadUrlString = urlString;

        // The assignment also fills the cached field; the udn parameter comes first so later
        // parameters know whether to start with "?" or "&".
        if ((serverUDN = getServerUDN()) != null)
        {
            loadUrlString += "?udn=" + serverUDN;
        }
        String platform = getServerPlatform();
        if (platform != null)
        {
            // With udn "U", no platform and license "full", the result is url +
            // "?udn=U&license=full".
            loadUrlString += (serverUDN != null) ? "&platform=" : "?platform=";
            loadUrlString += platform;
        }
        String licenseType = getServerLicenseType();
        if (licenseType != null)
        {
            loadUrlString += (serverUDN != null || platform != null) ? "&license=" : "?license=";
            loadUrlString += licenseType;
        }
        // The parameterised URL is loaded and the plain URL is passed along as well; a null result
        // means success.
        return systemRuntime.urlLoadProperties(loadUrlString, props, urlString);
    }

    /**
     * @return ArrayList&lt;NewVersionInfo&gt; a copy of the new version information list after it has been updated
     */
    public ArrayList<NewVersionInfo> getNewVersionInfo()
    {
        ArrayList<NewVersionInfo> nviList;
        // Works on a snapshot so concurrent readers of the shared list never see a half-updated
        // result.
        synchronized(this)
        {
            nviList = new ArrayList<NewVersionInfo>(newVersionInfoList);
        }
        String progName;
        try
        {
            // Without the running program's name nothing can be ordered, so the last stored result
            // is returned unchanged.
            progName = runtime.getProperty(null, "programName");
        }
        catch (RuntimeErrorException re)
        {
            return nviList;
        }
        Map<String, Properties> pkgMap;
        try
        {
            pkgMap = getAllPackagesMap(".name,.updatePackage,.newVersion," +
                    ".newVersionURL,.versionUpdate,.versionUpdateURL,.update,.version");
        }
        catch (RuntimeErrorException re)
        {
            // A failed query gives an empty map, so no program is examined and the stored list is
            // refreshed from the snapshot alone.
            pkgMap = new HashMap<String, Properties>();
        }
        ArrayList<String> nonUpdatePkgs = getNonUpdatePackages(pkgMap);
        // Moves the running program's name to the front, so it is examined first; index 0 is
        // skipped because it is already in front. For example ["a","prog","b"] becomes
        // ["prog","a","b"].
        for (int pix = 1; pix < nonUpdatePkgs.size(); pix++)
        {
            if (progName.equals(nonUpdatePkgs.get(pix)))
            {
                nonUpdatePkgs.add(0, nonUpdatePkgs.remove(pix));
                break;
            }
        }
        // Set when any update file cannot be fetched; the result is then still returned but not
        // stored as the new shared list.
        boolean updatesExpired = false;
        for (int pix = 0; pix < nonUpdatePkgs.size(); pix++)
        {
            String name = nonUpdatePkgs.get(pix);
            String newVersion = getProgramProperty(name, ".newVersion", pkgMap);
            String newVersionURL = getProgramProperty(name, ".newVersionURL", pkgMap);
            String versionUpdate = getProgramProperty(name, ".versionUpdate", pkgMap);
            String versionUpdateURL = getProgramProperty(name, ".versionUpdateURL", pkgMap);
            String updFile = getProgramProperty(name, ".update", pkgMap);
            Properties updProps = null;
            String updNewVersion = "";
            String updNewVersionURL = "";
            String updVersionUpdate = "";
            String updVersionUpdateURL = "";
            try
            {
                // Runtime errors abort at once and return the partly updated copy without storing
                // it.
                updProps = getUpdateProperties(updFile);
            }
            catch (RuntimeErrorException re)
            {
                log.debug("getUpdateProperties error: " + re.getMessage());
                return nviList;
            }
            catch (RepositoryException re)
            {
                log.debug(re.getMessage());
                // The update-file values stay empty, so only the installed package's own
                // properties decide for this program.
                updatesExpired = true;
            }
            if (updProps != null)
            {
                // Product-specific keys override the plain ones; see getProductPropValue.
                updNewVersion = getProductPropValue(updProps, ".newVersion");
                updNewVersionURL = getProductPropValue(updProps, ".newVersionURL");
                updVersionUpdate = getProductPropValue(updProps, ".versionUpdate");
                updVersionUpdateURL = getProductPropValue(updProps, ".versionUpdateURL");
            }
            String version = getProgramProperty(name, ".version", pkgMap);
            // Keeps the larger of the installed and the update-file versionUpdate; on a tie the
            // update file's value and URL are used.
            if (compareVersion(versionUpdate, updVersionUpdate) > 0)
            {
                versionUpdate = versionUpdate;
                versionUpdateURL = versionUpdateURL;
            }
            else
            {
                versionUpdate = updVersionUpdate;
                versionUpdateURL = updVersionUpdateURL;
            }
            // A versionUpdate newer than the installed version takes priority and produces an
            // entry with empty newVersion fields.
            if (!"".equals(versionUpdate) && compareVersion(versionUpdate, version) > 0)
            {
                log.debug("getNewVersionInfo: versionUpdate=" + versionUpdate +
                        " versionUpdateURL=" + versionUpdateURL + " name=" + name + " version=" + version);
                updateNewVersionInfo(new NewVersionInfo("", "", versionUpdate, versionUpdateURL, name, version),
                        nviList);
            }
            else
            {
                // Same choice as above, applied to the newVersion pair, when no newer
                // versionUpdate exists.
                if (compareVersion(newVersion, updNewVersion) > 0)
                {
                    newVersion = newVersion;
                    newVersionURL = newVersionURL;
                }
                else
                {
                    newVersion = updNewVersion;
                    newVersionURL = updNewVersionURL;
                }
                if (!"".equals(newVersion) && compareVersion(newVersion, version) > 0)
                {
                    log.debug("getNewVersionInfo: newVersion=" + newVersion + " newVersionURL=" + newVersionURL
                            + " name=" + name + " version=" + version);
                    // Adds or replaces this program's entry, keeping its position if one already
                    // exists.
                    updateNewVersionInfo(new NewVersionInfo(newVersion, newVersionURL, "", "", name, version), nviList);
                }
                else
                {
                    log.debug("getNewVersionInfo: newVersion= name=" + name);
                    // Neither value is newer than the installed version, so any stale entry for
                    // this program is dropped.
                    removeNewVersionInfo(name, nviList);
                }
            }
        }
        // Stores the result only when every update file was read, so a temporary repository
        // failure cannot erase known entries.
        if (!updatesExpired)
        {
            synchronized(this)
            {
                newVersionInfoList = new ArrayList<NewVersionInfo>(nviList);
            }
        }
        return nviList;
    }

    /**
     * Plain value with a product override appended by "-": with product "X", a nonempty
     * ".newVersion-X" replaces ".newVersion". An empty override is ignored and the result is
     * always trimmed.
     */
    private String getProductPropValue(Properties props, String propName)
    {
        String propValue = props.getProperty(propName, "").trim();
        String productName = getServerProduct();
        if (productName != null)
        {
            String productPropValue = props.getProperty(propName + "-" + productName, "").trim();
            if (!"".equals(productPropValue))
            {
                propValue = productPropValue;
            }
        }
        return propValue;
    }

    /**
     * Unlike getProductPropValue, the product key uses "." and is appended to the plain value
     * instead of replacing it. With ".requires"="a" and ".requires.X"="b" the result is "a, b".
     */
    private String mergeProductPropValue(Properties props, String propName)
    {
        String propValue = props.getProperty(propName, "").trim();
        String productName = getServerProduct();
        if (productName != null)
        {
            String productPropValue = props.getProperty(propName + "." + productName, "").trim();
            if (!"".equals(productPropValue))
            {
                if (!"".equals(propValue))
                {
                    propValue += ", " + productPropValue;
                }
                else
                {
                    propValue = productPropValue;
                }
            }
        }
        return propValue;
    }

    /**
     * The "#ltc" code takes precedence and is mapped to a name; otherwise "licenseType" is used as
     * is. Any runtime error gives null, which callers treat as no license parameter or as "full".
     */
    private String getServerLicenseType()
    {
        try
        {
            String licenseType = runtime.getProperty(null, "#ltc");
            if (licenseType != null)
            {
                licenseType = getLicenseTypeString(licenseType);
            }
            else
            {
                licenseType = runtime.getProperty(null, "licenseType");
                if (licenseType == null)
                {
                    licenseType = null;
                }
            }
            return licenseType;
        }
        catch (RuntimeErrorException re)
        {
            return null;
        }
    }

    /**
     * Any code other than "1", "2" or "3" maps to "unknown", which never equals "full", so expiry
     * checks then do not apply.
     */
    private String getLicenseTypeString(String licenseTypeCode)
    {
        if ("1".equals(licenseTypeCode))
        {
            return "starter";
        }
        else if ("2".equals(licenseTypeCode))
        {
            return "trial";
        }
        else if ("3".equals(licenseTypeCode))
        {
            return "full";
        }
        else
        {
            return "unknown";
        }
    }

    /**
     * Matches on program name, so the list holds at most one entry per program as long as it did
     * before.
     */
    private void updateNewVersionInfo(NewVersionInfo nvi, ArrayList<NewVersionInfo> nviList)
    {
        for (int ix = 0; ix < nviList.size(); ix++)
        {
            if (nviList.get(ix).getName().equals(nvi.getName()))
            {
                nviList.set(ix, nvi);
                return;
            }
        }
        nviList.add(nvi);
    }

    /**
     * Removes only the first entry with that name; a missing name leaves the list unchanged.
     */
    private void removeNewVersionInfo(String name, ArrayList<NewVersionInfo> nviList)
    {
        for (int ix = 0; ix < nviList.size(); ix++)
        {
            if (nviList.get(ix).getName().equals(name))
            {
                nviList.remove(ix);
                return;
            }
        }
    }

    /**
     * Get available update packages.
     * 
     * @param nameList ArrayList into which names are inserted
     * @return error message string or null
     * @throws RuntimeErrorException
     */
    public String getUpdateNames(ArrayList<String> nameList) throws RuntimeErrorException
    {
        LinkedHashMap<String, Properties> pkgMap = new LinkedHashMap<String, Properties>();
        // Same copy-on-success pattern as getAvailablePackages.
        String errMsg = getUpdateNames(pkgMap);
        if (errMsg == null)
        {
            for (String key : pkgMap.keySet())
            {
                nameList.add(key);
            }
        }
        return errMsg;
    }
    
    /**
     * For each update file of an installed program, fetches its package list, including .new
     * entries. It adds the first package that is both required and accepted by the runtime, then
     * moves on to the next update file. The order of update files follows HashMap iteration and is
     * not fixed. Any fetch failure returns its message, and entries added so far stay in pkgMap.
     */
    public String getUpdateNames(LinkedHashMap<String, Properties> pkgMap) throws RuntimeErrorException
    {
        log.debug("getUpdateNames: getting update list");
        Map<String, Properties> allPkgs = getAllPackagesMap(".name,.version,.update,.updatePackage");
        Map<String, Properties> updateMap = getUpdatesMap(allPkgs);
        Set<String> updFileSet = updateMap.keySet();
        Iterator<String> updIt = updFileSet.iterator();
        while (updIt.hasNext())
        {
            String updFile = updIt.next();
            ArrayList<String> pkgList = null;
            try
            {
                pkgList = getUpdatePackages(updFile, true);
            }
            catch (RepositoryException re)
            {
                log.debug(re.getMessage());
                return re.getMessage();
            }
            for (int pix = 0; pix < pkgList.size(); pix++)
            {
                String pkg = pkgList.get(pix);
                if (isPackageRequired(pkg, allPkgs))
                {
                    Properties pkgProps = null;
                    try
                    {
                        pkgProps = getUpdatePackageProperties(pkg);
                    }
                    catch (RepositoryException re)
                    {
                        log.debug(re.getMessage());
                        return re.getMessage();
                    }
                    if (validatePackage(pkg, pkgProps))
                    {
                        pkgMap.put(pkg, pkgProps);
                        // Only one update package per update file is reported; later entries in
                        // the same file's list are not examined.
                        break;
                    }
                }
            }
        }
        log.debug("getUpdateNames: returned updates " + pkgMap.keySet());
        return null;
    }

    public void readPackageInfo(String packages, String updateName, long installationDate)
    {
        // not implemented
    }

    /**
     * A package is enabled only when neither its license-type conflict list nor the updates-expiry
     * rule excludes it.
     */
    public boolean packageIsEnabled(Properties pkgProps, String updatesExpiry, String licenseType)
    {
        return !isPackageLicenseConflict(pkgProps, licenseType) && 
                !isUpdatesExpiryConflict(pkgProps, updatesExpiry, licenseType);
    }

    /**
     * Find out if the license type is listed in the package's .licenseTypeConflict property.
     *
     * @param pkgProps Properties instance referencing the package properties
     * @param licenseType license type to look for
     * @return true if the license type conflicts with the package
     */
    public boolean isPackageLicenseConflict(Properties pkgProps, String licenseType)
    {
        String licenseTypeConflict = pkgProps.getProperty(".licenseTypeConflict", "");
        // Trimmed exact matching: ".licenseTypeConflict"="trial, starter" with licenseType
        // "starter" gives true, and a null licenseType never matches.
        for (int ix = 0; ix < licenseTypeConflict.length(); )
        {
            int nextIx = licenseTypeConflict.indexOf(',', ix);
            if (nextIx == -1)
            {
                nextIx = licenseTypeConflict.length();
            }
            String name = licenseTypeConflict.substring(ix, nextIx).trim();
            ix = nextIx + 1;
            if (!"".equals(name) && name.equals(licenseType))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isUpdatesExpiryConflict(Properties pkgProps, String updatesExpiry)
    {
        // A missing license type counts as "full", so the expiry rule is still applied.
        String licenseType = getServerLicenseType();
        if (licenseType == null)
        {
            licenseType = "full";
        }
        return isUpdatesExpiryConflict(pkgProps, updatesExpiry, licenseType);
    }

    /**
     * Find out if the package is more recent than the updates expiry date.
     * Only applies to full licenses with an updates expiry date that is neither empty nor "0".
     * 
     * @param pkgProps Properties instance referencing the package properties
     * @param updatesExpiry value of the "updatesExpiry" runtime property
     * @param licenseType String containing the license type the user is running
     * @return true if the package date (or, for MinimStreamer, the current date) is after the updates expiry date
     */
    public boolean isUpdatesExpiryConflict(Properties pkgProps, String updatesExpiry, String licenseType)
    {
        // Dates are compared as plain strings, which orders them correctly only when both use the
        // same fixed-width yyyyMMdd form produced below.
        if (!"full".equals(licenseType) || "".equals(updatesExpiry) || "0".equals(updatesExpiry))
        {
            return false;
        }
        String packageDate = pkgProps.getProperty(".packageDate", "");
        log.debug("isUpdatesExpiryConflict: packageDate=" + packageDate + " updatesExpiry=" + updatesExpiry);
        // A package built after the expiry date conflicts regardless of the current date.
        if (packageDate.compareTo(updatesExpiry) > 0)
        {
            return true;
        }

        pkgProps.getProperty(".name", "");
        if ("MinimStreamer".equals(pkgProps.getProperty(".name")))
        {
            // use the later of the network time and the system time
            long cycleStart = systemRuntime.netMillis();
            // Taking the later of the two clocks means a system clock set back does not defer the
            // expiry.
            long now = System.currentTimeMillis();
            if (cycleStart > now)
            {
                now = cycleStart;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            String today = format.format(new Date(now));
            if (today.compareTo(updatesExpiry) > 0)
            {
                return true;
            }
        }
        return false;
    }

    private void writeCheckedUpdateInfo(String updFile, String value) throws RuntimeErrorException
    {
        // The key joins "checkedUpdates" and the update file with a newline; readCheckedUpdates
        // parses the stored value back into update file and value lines.
        log.debug("PackageManager.writeCheckedUpdateInfo: updateFile=" + updFile + " updateInfo=" + value);
        String errMsg;
        if (localRuntime != null)
        {
            // runtime version is local
            errMsg = context.saveProperty("checkedUpdates\n" + updFile, value, comp);
        }
        else
        {
            errMsg = runtime.saveProperty(compName, "checkedUpdates\n" + updFile, value);
        }
        // An empty message means the save succeeded; a failure is only logged, so the offer may be
        // shown again sooner.
        if (!"".equals(errMsg))
        {
            log.warning("writeCheckedUpdateInfo: " + errMsg);
        }
    }

    private String getResourcePrefix() throws RuntimeErrorException
    {
        String host;
        synchronized(this)
        {
            // Only the cache check is locked; the prefix is built and stored outside the lock.
            if (resourcePrefix != null)
            {
                log.debug("PackageManager: cached resourcePrefix is " + resourcePrefix);
                return resourcePrefix;
            }
        }
        host = runtime.getProperty(null, "resourceHost");
        // An empty "resourceHost" falls back to a built-in default host; the prefix always uses
        // plain http.
        if ("".equals(host))
        {
            host = "packages.example";
        }
        resourcePrefix = "http://" + host + "/";
        log.debug("PackageManager: setting resourcePrefix to " + resourcePrefix);
        return resourcePrefix;
    }

    /**
     * The runtime returns one flat comma list: for each package its name, its status and then one
     * value per requested property. With propNames ".name,.version", the string
     * "p1,Active,Prog,1.0,p2,Installed,Other,2.0" gives p1 with .status=Active, .name=Prog,
     * .version=1.0, and p2 likewise. Values therefore cannot contain commas. A trailing record too
     * short for all properties is dropped and parsing stops.
     */
    private Map<String, Properties> getAllPackagesMap(String propNames) throws RuntimeErrorException
    {
        String propValues = runtime.getAllPackageProperties(propNames);
        ArrayList<String> propList = parseCommaList(propNames);
        Map<String, Properties> map = new HashMap<String, Properties>();
        int ix = 0;
        int nextIx;
        do
        {
            Properties props = new Properties();
            nextIx = propValues.indexOf(',', ix);
            if (nextIx == -1)
            {
                break;
            }
            String pkgName = propValues.substring(ix, nextIx);
            props.setProperty(".package", pkgName);
            ix = nextIx + 1;
            nextIx = propValues.indexOf(',', ix);
            if (nextIx == -1)
            {
                break;
            }
            props.setProperty(".status", propValues.substring(ix, nextIx));
            int pix;
            // Stops early if the string runs out before every requested property is read.
            for (pix = 0; pix < propList.size() && nextIx != -1; pix++)
            {
                ix = nextIx + 1;
                nextIx = propValues.indexOf(',', ix);
                int endIx = (nextIx == -1) ? propValues.length() : nextIx;
                props.setProperty(propList.get(pix), propValues.substring(ix, endIx));
            }
            // An incomplete record is discarded instead of being stored with missing properties.
            if (pix < propList.size())
            {
                break;
            }
            map.put(pkgName, props);
            ix = nextIx + 1;
        } while (nextIx != -1);
        return map;
    }

    private Map<String, Properties> getUpdatesMap(Map<String, Properties> allPkgs)
    {
        Map<String, Properties> map = new HashMap<String, Properties>();
        for (Properties pkgProps : allPkgs.values())
        {
            String pkgName = pkgProps.getProperty(".package");
            String status = pkgProps.getProperty(".status");
            String progName = pkgProps.getProperty(".name");
            String version = pkgProps.getProperty(".version");
            String updFile = pkgProps.getProperty(".update");
            String updPkg = pkgProps.getProperty(".updatePackage");
            // Skips update packages themselves and packages without an update file. Otherwise it
            // keeps a package only if its status contains "Installed", or contains "Active"
            // without "Removed".
            if (!"".equals(updPkg) || "".equals(updFile) ||
                    (!status.contains("Active") || status.contains("Removed")) && !status.contains("Installed"))
            {
                continue;
            }
            Properties existProps = map.get(updFile);
            if (existProps != null)
            {
                String existVersion = existProps.getProperty(".version");
                // Per update file only the highest installed version is kept; for versions 1.2 and
                // 1.10 the 1.10 package wins, because 10 > 2 numerically.
                if (compareVersion(existVersion, version) >= 0)
                {
                    continue;
                }
            }
            Properties props = new Properties();
            props.setProperty(".package", pkgName);
            props.setProperty(".name", progName);
            props.setProperty(".version", version);
            props.setProperty(".update", updFile);
            props.setProperty(".updatePackage", updPkg);
            map.put(updFile, props);
        }
        return map;
    }

    private ArrayList<String> getUpdatePackages(String updateFile, boolean includeNew) throws RepositoryException, RuntimeErrorException
    {
        String errMsg;
        log.debug("getUpdatePackages: updateFile=" + updateFile);
        String url = getResourcePrefix() + "updates/" + updateFile;
        Properties updProps = new Properties();
        errMsg = urlLoadProperties(url, updProps);
        if (errMsg != null)
        {
            throw new RepositoryException(errMsg);
        }
        ArrayList<String> pkgList = new ArrayList<String>();
        // The resulting order is .current first, then .other, then .new when includeNew is set;
        // callers try packages in this order.
        String current = getProductPropValue(updProps, ".current");
        if (!"".equals(current))
        {
            pkgList.add(current);
        }
        // Entries are not trimmed, so the remote lists must not put spaces after commas.
        ArrayList<String> otherList = parseCommaList(getProductPropValue(updProps, ".other"));
        pkgList.addAll(otherList);
        if (includeNew)
        {
            ArrayList<String> newList = parseCommaList(getProductPropValue(updProps, ".new"));
            pkgList.addAll(newList);
        }
        return pkgList;
    }

    private boolean isPackageRequired(String name, Map<String, Properties> pkgMap)
    {
        log.debug("PackageManager.isPackageRequired: packageName=" + name);
        // Any installed entry with exactly this name, even one marked Removed, makes the package
        // unnecessary.
        if (pkgMap.containsKey(name))
        {
            log.debug("isPackageRequired: " + name + " is already installed");
            return false;
        }
        String key = getPackageKey(name);
        String version = getPackageVersion(name);
        for (Map.Entry<String, Properties> mapEntry : pkgMap.entrySet())
        {
            if (mapEntry.getValue().getProperty(".status").contains("Removed"))
            {
                continue;
            }
            String compareKey = mapEntry.getKey();
            String compareVersionStr = getPackageVersion(compareKey);
            // A candidate is superseded by a non-removed package with the same key and an equal or
            // newer version. For example, installed "tool-1.6" supersedes candidate "tool-1.5". A
            // candidate without a numeric version suffix is never superseded.
            if (key.equals(getPackageKey(compareKey)) && version != null && compareVersionStr != null &&
                    compareVersion(compareVersionStr, version) >= 0)
            {
                log.debug("isPackageRequired: " + name + " is older than an installed package");
                return false;
            }
        }
        log.debug("isPackageRequired: " + name + " is required");
        return true;
    }

    private Properties getUpdatePackageProperties(String name) throws RepositoryException, RuntimeErrorException
    {
        log.debug("getUpdatePackageProperties: updatePackage=" + name);
        String url = getResourcePrefix() + "packages/" + name + ".jmpkg";
        Properties props = new Properties();
        String errMsg = urlLoadProperties(url, props);
        if (errMsg != null)
        {
            throw new RepositoryException(errMsg);
        }
        // Records the package name so UpdateOffer.writeOfferViewed can store which package was
        // offered.
        props.setProperty(".package", name);
        return props;
    }

    private boolean validatePackage(String name, Properties props) throws RuntimeErrorException
    {
        String requires = mergeProductPropValue(props, ".requires");
        String conflict = mergeProductPropValue(props, ".conflict");
        try
        {
            // Rejection is signalled by RuntimeActionException and becomes false;
            // RuntimeErrorException still propagates to the caller.
            runtime.checkPackage(name, requires, conflict);
        }
        catch (RuntimeActionException re)
        {
            return false;
        }
        return true;
    }

    private boolean checkLicenseType(String name, Properties props) throws RuntimeErrorException
    {
        // Runtimes with a version below "2" skip the check; for runtime "1.9",
        // compareVersion("2","1.9") is 1, so the package passes.
        if (compareVersion("2", runtime.getRuntimeVersion()) > 0)
        {
            return true; // runtime older than version 2 is not checked
        }
        String conflicts;
        try
        {
            conflicts = props.getProperty(".licenseTypeConflict", "");
            runtime.checkPackageLicenseType(name, conflicts);
        }
        catch (RuntimeActionException re)
        {
            return false;
        }
        return true;
    }

    private boolean checkUpdatesExpiry(String name, Properties props) throws RuntimeErrorException
    {
        // The "#udx" value takes precedence over "updatesExpiry", and the "#ltc" code over
        // "licenseType". Missing values become "", and an empty license type disables the expiry
        // rule.
        String updatesExpiry = getRuntimeProperty(null, "#udx");
        if ("".equals(updatesExpiry))
        {
            updatesExpiry = getRuntimeProperty(null, "updatesExpiry");
        }
        String licenseType = getRuntimeProperty(null, "#ltc");
        if (!"".equals(licenseType))
        {
            licenseType = getLicenseTypeString(licenseType);
        }
        else
        {
            licenseType = getRuntimeProperty(null, "licenseType");
        }
        if (isUpdatesExpiryConflict(props, updatesExpiry, licenseType))
        {
            return false;
        }
        return true;
    }

    private String getRuntimeProperty(String compName, String propName) throws RuntimeErrorException
    {
        String propValue = runtime.getProperty(compName, propName);
        if (propValue == null)
        {
            propValue = "";
        }
        return propValue;
    }

    /**
     * Splits without trimming: "" gives an empty list, "a,,b" gives "a", "" and "b", and a
     * trailing comma adds no empty entry.
     */
    private ArrayList<String> parseCommaList(String s)
    {
        ArrayList<String> list = new ArrayList<String>();
        int ix;
        for (ix = 0; ix < s.length(); )
        {
            int nextIx = s.indexOf(',', ix);
            if (nextIx == -1)
            {
                nextIx = s.length();
            }
            list.add(s.substring(ix, nextIx));
            ix = nextIx + 1;
        }
        return list;
    }

    /**
     * Compare two strings that represent version numbers.
     *
     * @param v1 version 1
     * @param v2 version 2
     * @return a positive integer if version 1 is greater than version 2, zero if they are equal
     * and a negative integer if version 1 is smaller than version 2.
     */
    private int compareVersion(String v1, String v2)
    {
        int v1Ix = 0;
        int v2Ix = 0;
        int parsedV1;
        int parsedV2;
        for (;;)
        {
            int v1NextIx = v1.indexOf('.', v1Ix);
            if (v1NextIx == -1)
            {
                v1NextIx = v1.length();
            }
            int v2NextIx = v2.indexOf('.', v2Ix);
            if (v2NextIx == -1)
            {
                v2NextIx = v2.length();
            }
            String v1Sub = v1.substring(v1Ix, v1NextIx);
            String v2Sub = v2.substring(v2Ix, v2NextIx);
            parsedV1 = 0;
            parsedV2 = 0;
            try
            {
                parsedV1 = "".equals(v1Sub) ? 0 : Integer.parseInt(v1Sub);
                parsedV2 = "".equals(v2Sub) ? 0 : Integer.parseInt(v2Sub);
            }
            catch (NumberFormatException nfe)
            {
                log.error("PackageManager.compareVersion: comparison failure for " + v1 + " and " + v2);
            }
            if (parsedV1 != parsedV2)
            {
                // The sign carries the meaning; callers only test it against 0.
                return parsedV1 - parsedV2;
            }
            if (v1NextIx == v1.length())
            {
                return (v2NextIx == v2.length()) ? 0 : -1;
            }
            if (v2NextIx == v2.length())
            {
                return 1;
            }
            v1Ix = v1NextIx + 1;
            v2Ix = v2NextIx + 1;
        }
    }

    private static String getPackageKey(String pkg)
    {
        // The key is everything up to and including the last '-', followed by one fixed character,
        // so "tool-1.5" and "tool-1.6" share a key. A name without '-' has only that character as
        // its key.
        return pkg.substring(0, pkg.lastIndexOf('-') + 1) + (char) 0x002A;
    }

    private static String getPackageVersion(String pkg)
    {
        // A '-' that is the first or last character gives no version, so "-1" and "tool-" both
        // return null.
        int versionStartIx = pkg.lastIndexOf('-');
        if (versionStartIx > 0 && versionStartIx < pkg.length() - 1)
        {
            String version = pkg.substring(versionStartIx + 1, pkg.length());
            for (int vix = 0; vix < version.length(); vix++)
            {
                char c = version.charAt(vix);
                // Only digits and dots are allowed: "tool-1.5" gives "1.5", while "tool-beta"
                // gives null.
                if (c != '.' && (c < '0' || c > '9'))
                {
                    version = null;
                    break;
                }
            }
            return version;
        }
        else
        {
            return null;
        }
    }

    private String getServerUDN()
    {
        if (serverUDN == null)
        {
            // Without a component name there is nothing to ask, so the field stays null and no udn
            // parameter is sent.
            if (compName != null)
            {
                try
                {
                    serverUDN = runtime.getProperty(compName, "udn");
                }
                catch (RuntimeErrorException re) { }
            }
        }
        return serverUDN;
    }

    private String getServerPlatform()
    {
        if (serverPlatform == null)
        {
            if (compName != null)
            {
                try
                {
                    serverPlatform = runtime.getProperty(compName, "serverPlatform");
                }
                catch (RuntimeErrorException re) { }
            }
        }
        return serverPlatform;
    }

    private String getServerProduct()
    {
        // Unlike udn and platform, the product is read without a component name.
        if (serverProduct == null)
        {
            try
            {
                serverProduct = runtime.getProperty(null, "product");
            }
            catch (RuntimeErrorException re) { }
        }
        return serverProduct;
    }

    private UpdateOffer doCheckUpdateOffer(String userName, boolean calledByCycle) throws RuntimeErrorException
    {
        Map<String, Properties> allPkgs = getAllPackagesMap(".name,.version,.update,.updatePackage");
        Map<String, Properties> updateMap = getUpdatesMap(allPkgs);
        Map<String, String> checkedUpdatesMap =
                calledByCycle ? null : readCheckedUpdates(updateMap);
        String currentUpdFile = null;
        Properties currentPkgProps = null;
        String progName = runtime.getProperty(null, "programName");
        // The running program's update file is located first so its offer takes priority over all
        // others.
        if (!"".equals(progName))
        {
            Iterator<Map.Entry<String, Properties>> updIt = updateMap.entrySet().iterator();
            while (updIt.hasNext())
            {
                Map.Entry<String,Properties> mapEntry = updIt.next();
                Properties pkgProps = mapEntry.getValue();
                if (progName.equals(pkgProps.getProperty(".name")))
                {
                    currentUpdFile = mapEntry.getKey();
                    currentPkgProps = pkgProps;
                    break;
                }
            }
        }
        if (currentUpdFile != null)
        {
            UpdateOffer updateOffer = checkOffer(currentUpdFile, currentPkgProps, allPkgs,
                    checkedUpdatesMap, userName, calledByCycle);
            if (updateOffer != null)
            {
                return updateOffer;
            }
        }
        // Remaining update files are tried in HashMap order; the first offer found is returned.
        for (Iterator<Map.Entry<String,Properties>> it = updateMap.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String,Properties> mapEntry = it.next();
            String updFile = mapEntry.getKey();
            Properties pkgProps = mapEntry.getValue();
            if (updFile.equals(currentUpdFile))
            {
                continue;
            }
            UpdateOffer updateOffer = checkOffer(updFile, pkgProps, allPkgs,
                    checkedUpdatesMap, userName, calledByCycle);
            if (updateOffer != null)
            {
                return updateOffer;
            }
        }
        return null;
    }

    private UpdateOffer checkOffer(String updFile, Properties pkgProps, Map<String, Properties> allPkgs,
            Map<String, String> checkedUpdatesMap, String userName, boolean calledByCycle) throws RuntimeErrorException
    {
        log.debug("PackageManager.checkOffer: updateFile=" + updFile);
        ArrayList<String> pkgList = null;
        try
        {
            // Only .current and .other entries are considered; .new packages are never offered as
            // updates.
            pkgList = getUpdatePackages(updFile, false);
        }
        catch (RepositoryException re)
        {
            log.debug(re.getMessage());
            // An unreachable update file yields no offer instead of an error, so other update
            // files are still tried.
            return null;
        }
        for (int pix = 0; pix < pkgList.size(); pix++)
        {
            String pkg = pkgList.get(pix);
            if (isPackageRequired(pkg, allPkgs))
            {
                Properties pkgProps1 = null;
                try
                {
                    pkgProps1 = getUpdatePackageProperties(pkg);
                }
                catch (RepositoryException re)
                {
                    log.debug(re.getMessage());
                    return null;
                }
                // The first package that is required and passes all three checks decides the
                // result; later packages in the list are never examined.
                if (validatePackage(pkg, pkgProps1) && checkLicenseType(pkg, pkgProps1) &&
                        checkUpdatesExpiry(pkg, pkgProps1))
                {
                    boolean showOffer;
                    if (calledByCycle)
                    {
                        // Cycle calls depend on localRuntime being set; the reminder window below
                        // does not apply to them.
                        showOffer = !localRuntime.isUpdateDisabled(pkg);
                    }
                    else
                    {
                        String updDisabled = null;
                        try
                        {
                            updDisabled = runtime.getProperty(null, "updateDisabled");
                        }
                        catch (RuntimeErrorException re) { }
                        // Exact, untrimmed match against the comma list in "updateDisabled".
                        showOffer = !(updDisabled != null && listContains(updDisabled, pkg));
                        if (showOffer)
                        {
                            String updPkg = "";
                            long updDate = 0L;
                            // The stored value has the form "package;millis", as written by
                            // writeOfferViewed; a value without ';' counts as never offered.
                            String lastOffer = checkedUpdatesMap.get(updFile);
                            if (lastOffer != null)
                            {
                                int semiIx = lastOffer.indexOf(';');
                                if (semiIx >= 0)
                                {
                                    updPkg = lastOffer.substring(0, semiIx);
                                    updDate = getTimeValue(lastOffer.substring(semiIx + 1));
                                }
                            }
                            // The reminder delay applies only when this same package was offered
                            // before; a different package for the same update file is offered at
                            // once.
                            if (pkg.equals(updPkg))
                            {
                                // The delay is in days, defaults to 1, and values outside 1 to 30
                                // or unparseable ones fall back to the default.
                                int updReminder = 1;
                                try
                                {
                                    String updReminderStr = runtime.getProperty(null, "updateReminder");
                                    if (updReminderStr != null && !"".equals(updReminderStr))
                                    {
                                        try
                                        {
                                            int ur = Integer.parseInt(updReminderStr);
                                            if (ur >= 1 && ur <= 30)
                                            {
                                                updReminder = ur;
                                            }
                                        }
                                        catch (NumberFormatException nfe) { }
                                    }
                                }
                                catch (RuntimeErrorException re) { }
                                log.debug("checkOffer: updateReminder setting is " + updReminder);

                                // With a reminder of 3 days, the offer stays hidden until 3 ×
                                // 86,400,000 = 259,200,000 ms after it was last viewed.
                                if (System.currentTimeMillis() <= updDate + updReminder * 1000L * 60 * 60 * 24)
                                {
                                    showOffer = false;
                                }
                            }
                        }
                    }
                    if (showOffer)
                    {
                        String pkgName = pkgProps.getProperty(".package");
                        log.debug("checkOffer: offering update " + pkg + " for package " + pkgName);
                        return new UpdateOffer(userName, pkgProps, pkgProps1, updFile);
                    }
                    // found an applicable update but it has been disabled or offered already
                    return null;
                }
            }
        }
        // could not find a valid or required update package in the list
        return null;
    }

    /**
     * Parses the stored value as pairs of lines, the update file name followed by its last-offer
     * value. For example "u1\npkgA;123" gives ix 0, crIx 2 and endIx 11, producing u1 →
     * "pkgA;123". The trim removes leading and trailing newlines, and empty lines before a name
     * are skipped.
     */
    private Map<String, String> readCheckedUpdates(Map<String, Properties> updateMap) throws RuntimeErrorException
    {
        String checkedUpdates;
        if (localRuntime != null)
        {
            // runtime version is local
            checkedUpdates = context.getProperty("checkedUpdates", comp);
        }
        else
        {
            checkedUpdates = runtime.getProperty(compName, "checkedUpdates");
        }
        if (checkedUpdates == null)
        {
            checkedUpdates = "";
        }
        checkedUpdates = checkedUpdates.trim();
        log.debug("PackageManager.readCheckedUpdates: checkedUpdates=" + checkedUpdates);
        Map<String, String> checkedUpdatesMap = new HashMap<String, String>();
        int ix = 0;
        while (true)
        {
            int crIx = checkedUpdates.indexOf('\n', ix);
            while (crIx == ix)
            {
                crIx = checkedUpdates.indexOf('\n', ++ix);
            }
            // A name line with no following newline has no value, so parsing ends there.
            if (crIx == -1)
            {
                break;
            }
            int endIx = checkedUpdates.indexOf('\n', crIx + 1);
            if (endIx == checkedUpdates.length() - 1)
            {
                break;
            }
            if (endIx == -1)
            {
                endIx = checkedUpdates.length();
            }
            String updFile = checkedUpdates.substring(ix, crIx);
            log.debug("found checkedUpdates entry for " + updFile);
            if (updateMap != null)
            {
                // Entries for update files that no longer belong to an installed program are
                // cleared in the store by saving an empty value.
                if (updateMap.containsKey(updFile))
                {
                    String lastOffer = checkedUpdates.substring(crIx + 1, endIx);
                    log.debug("adding update to checkedUpdatesMap: updFile=" + updFile + " lastOffer=" + lastOffer);
                    checkedUpdatesMap.put(updFile, lastOffer);
                }
                else
                {
                    writeCheckedUpdateInfo(updFile, "");
                }
            }
            // The last pair has been consumed, so the loop ends instead of searching past the end.
            if (endIx == checkedUpdates.length())
            {
                break;
            }
            ix = endIx + 1;
        }
        return checkedUpdatesMap;
    }

    private boolean listContains(String commaList, String item)
    {
        // Items are not trimmed: "a,b" contains "b", but "a, b" does not.
        for (int ix = 0; ix < commaList.length(); )
        {
            int commaIx = commaList.indexOf(',', ix);
            if (commaIx == -1)
            {
                commaIx = commaList.length();
            }
            String listItem = commaList.substring(ix, commaIx);
            if (item.equals(listItem))
            {
                return true;
            }
            ix = commaIx + 1;
        }
        return false;
    }

    /**
     * Blank, negative or unparseable values give 0, which makes the reminder window lie long in
     * the past, so the offer is shown.
     */
    private long getTimeValue(String dateStr)
    {
        if ("".equals(dateStr.trim()))
        {
            return 0L;
        }
        try
        {
            long l = Long.parseLong(dateStr);
            if (l >= 0)
            {
                return l;
            }
            else
            {
                return 0L;
            }
        }
        catch (NumberFormatException nfe)
        {
            return 0L;
        }
    }

    /**
     * Matches on the .name property, not on the map key. If several packages share a program name,
     * the last one in HashMap order wins. With no match the result is "".
     */
    private String getProgramProperty(String name, String propertyName, Map<String, Properties> pkgMap)
    {
        String value = "";
        Set<Map.Entry<String, Properties>> entrySet = pkgMap.entrySet();
        for (Iterator<Map.Entry<String, Properties>> it = entrySet.iterator(); it.hasNext(); )
        {
            Map.Entry<String, Properties> entry = it.next();
            Properties props = entry.getValue();
            if (name.equals(props.getProperty(".name")))
            {
                value = props.getProperty(propertyName);
            }
        }
        log.debug("getProgramProperty progName=" + name + " propName=" + propertyName + " result=" + value);
        return value;
    }

    private Properties getUpdateProperties(String updFile) throws RepositoryException, RuntimeErrorException
    {
        String errMsg;
        log.debug("getUpdateProperties: updateFile=" + updFile);
        // The same fetch as getUpdatePackages, but the raw properties are returned so version
        // fields can be read.
        String url = getResourcePrefix() + "updates/" + updFile;
        Properties updProps = new Properties();
        errMsg = urlLoadProperties(url, updProps);
        if (errMsg != null)
        {
            throw new RepositoryException(errMsg);
        }
        return updProps;
    }

    /**
     * Collects program names of packages that are not update packages; names can repeat if several
     * packages belong to the same program.
     */
    private ArrayList<String> getNonUpdatePackages(Map<String, Properties> pkgMap)
    {
        ArrayList<String> nvList = new ArrayList<String>();
        Set<Map.Entry<String, Properties>> entrySet = pkgMap.entrySet();
        for (Iterator<Map.Entry<String, Properties>> it = entrySet.iterator(); it.hasNext(); )
        {
            Map.Entry<String, Properties> entry = it.next();
            Properties props = entry.getValue();
            if ("".equals(props.getProperty(".updatePackage")))
            {
                String progName = props.getProperty(".name");
                if (!"".equals(progName))
                {
                    nvList.add(progName);
                }
            }
        }
        log.debug("getNonUpdatePackages result=" + nvList);
        return nvList;
    }

    /**
     * Bean class returned by checkUpdateOffer
     */
    public class UpdateOffer
    {
        /**
         * Holds the userName passed to checkUpdateOffer.
         */
        private String serverName;
        private Properties packageProps;
        private Properties updatePackageProps;
        /**
         * The checkedUpdates entry written by writeOfferViewed is keyed by this update file.
         */
        private String updateFile;

        /**
         * UpdateOffer constructor.
         *
         * @param serverName user or logon name passed to checkUpdateOffer
         * @param packageProps Properties instance referencing the package properties of the current
         * version to be updated
         * @param updatePackageProps Properties instance referencing the package properties
         * of the update to be installed
         * @param updateFile name of the update file the offer was found in
         */
        public UpdateOffer(String serverName, Properties packageProps, Properties updatePackageProps, String updateFile)
        {
            this.serverName = serverName;
            this.packageProps = packageProps;
            this.updatePackageProps = updatePackageProps;
            this.updateFile = updateFile;
        }

        /**
         * @return the user or logon name passed to checkUpdateOffer
         */
        public String getServerName()
        {
            return serverName;
        }

        /**
         * @return Properties instance referencing the package properties of the current
         * version to be updated
         */
        public Properties getPackageProps()
        {
            return packageProps;
        }

        /**
         * @return Properties instance referencing the package properties
         * of the update to be installed
         */
        public Properties getUpdatePackageProps()
        {
            return updatePackageProps;
        }

        /**
         * Save the checkedUpdates entry recording that this update offer has been viewed now.
         */
        public void writeOfferViewed() throws RuntimeErrorException
        {
            log.debug("UpdateOffer.writeOfferViewed called");
            // Set by getUpdatePackageProperties, so it is present for every offer built by
            // checkOffer.
            String pkgName = updatePackageProps.getProperty(".package");
            long timeViewed = System.currentTimeMillis();
            // Writes "package;millis", which checkOffer parses to apply the reminder delay; the
            // inner class uses its outer manager's storage for this.
            writeCheckedUpdateInfo(updateFile, pkgName + ';' + timeViewed);
        }

    } // end of UpdateOffer inner class

    /**
     * Class to hold new version information for the runtime.
     */
    public static class NewVersionInfo
    {
        /**
         * getNewVersionInfo fills either the newVersion pair or the versionUpdate pair and sets
         * the other pair to "".
         */
        private String newVersion;
        private String newVersionURL;
        private String versionUpdate;
        private String versionUpdateURL;
        private String name;
        private String version;

        /**
         * NewVersionInfo constructor.
         * @param newVersion .newVersion property value
         * @param newVersionURL .newVersionURL property value
         * @param versionUpdate .versionUpdate property value
         * @param versionUpdateURL .versionUpdateURL property value
         * @param name .name property value
         * @param version .version property value
         */
        public NewVersionInfo(String newVersion, String newVersionURL,
                String versionUpdate, String versionUpdateURL, String name, String version)
        {
            this.newVersion = newVersion;
            this.newVersionURL = newVersionURL;
            this.versionUpdate = versionUpdate;
            this.versionUpdateURL = versionUpdateURL;
            this.name = name;
            this.version = version;
        }

        /**
         * @return .newVersion property value
         */
        public String getNewVersion()
        {
            return newVersion;
        }

        /**
         * @return .newVersionURL property value
         */
        public String getNewVersionURL()
        {
            return newVersionURL;
        }

        /**
         * @return .versionUpdate property value
         */
        public String getVersionUpdate()
        {
            return versionUpdate;
        }

        /**
         * @return .versionUpdateURL property value
         */
        public String getVersionUpdateURL()
        {
            return versionUpdateURL;
        }

        /**
         * @return .name property value
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return .version property value
         */
        public String getVersion()
        {
            return version;
        }

    }
}
