/*
 * Finds a license file, splits it into an info block and a signature, decodes the info's "key:
 * value" lines, and accepts the license only when the RSA signature matches those fields, the type
 * names PyDev VSCode and the license version covers the app's major version. checkLicenseIsValid
 * drives this: it searches the possible locations in order, reads the first existing file, and
 * records the validity flag and any error text in fields that getLicenseValid and getInvalidMsg
 * report. Failures in parsing and checking travel as exceptions up to that method, which turns
 * them into the message string. A successful check also stores the decoded fields in lastStatus.
 */
package org.python.pydev.pydev_lsp.lic;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.python.pydev.json.eclipsesource.JsonObject;
import org.python.pydev.json.eclipsesource.JsonValue;
import org.python.pydev.pydev_lsp.PyDevLanguageServerPlugin;
import org.python.pydev.shared_core.io.FileUtils;
import org.python.pydev.shared_core.log.Log;
import org.python.pydev.shared_core.string.FastStringBuffer;
import org.python.pydev.shared_core.string.StringUtils;

@SuppressWarnings("restriction")
public class LicManager {

    /**
     * The same file name is used in every searched location.
     */
    private static final String LICENSE_FILENAME = "pydev_vscode.license";

    /**
     * Set by each call to checkLicenseIsValid; false until the first call.
     */
    private boolean licenseValid;

    /**
     * Error text from the last check; null after a successful check.
     */
    private String invalidMsg;

    /**
     * Set only after a license passes every check in isLicenseValid; a later failing check leaves
     * the earlier value in place.
     */
    public LicenseInfo lastStatus;

    public static final String LICENSE_STR = "LICENSE_STR";
    public static final String LIC_USERNAME = "USERNAME";
    public static final String LIC_EMAIL = "EMAIL";
    public static final String LIC_VERSION = "VERSION";
    public static final String LIC_TYPE = "TYPE";
    public static final String LIC_DEVS = "DEVS";

    /**
     * This is the info we have about the license. It's created when a valid license is found.
     */
    public static class LicenseInfo {

        public final String name;
        public final String eMail;
        public final String version;
        public final String licenseType;
        public final String devs;

        public LicenseInfo(String name, String eMail, //
                String version, String licenseType, //
                String devs) {
            this.name = name;
            this.eMail = eMail;
            this.version = version;
            this.licenseType = licenseType;
            this.devs = devs;
        }

    }

    public boolean getLicenseValid() {
        return this.licenseValid;
    }

    public String getInvalidMsg() {
        return invalidMsg;
    }

    /**
     * Returns the error text, or null when a license was read and accepted; the outcome itself is
     * read through getLicenseValid.
     */
    public String checkLicenseIsValid() {
        return tryToLoadLicenseAndReturnErrors();
    }

    /**
     * Writes the license text to the bundle state location, the second place searched; failures
     * are only logged.
     */
    public void saveLicenseToBundle(String data) {
        try {

            FileUtils.writeStrToFile(data, getLicensePathInBundle().toFile());
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * Resolves to the Eclipse state location of the org.python.pydev.pydev_lsp bundle with
     * LICENSE_FILENAME appended.
     */
    private static IPath getLicensePathInBundle() {
        Bundle bundle = Platform.getBundle("org.python.pydev.pydev_lsp");
        IPath path = Platform.getStateLocation(bundle);

        path = path.addTrailingSeparator();
        path = path.append(LICENSE_FILENAME);
        return path;
    }

    /**
     * Returns null when there is no user directory, so the first entry of the location array can
     * be null.
     */
    public static File getUserDirLicenseFile() {
        File pyDevVSCodeUserDir = PyDevLanguageServerPlugin.getPyDevVSCodeUserDir();
        if (pyDevVSCodeUserDir != null) {
            try {
                return new File(pyDevVSCodeUserDir, LICENSE_FILENAME);
            } catch (Throwable e) {
                Log.log(e);
            }
        }
        return null;
    }

    /**
     * The array order is the search order: user directory, then bundle state location, then
     * install location.
     */
    public static File[] getPossibleLicenseLocations() {
        IPath path = getLicensePathInBundle();
        File licenseFileInBundle = path.toFile();

        Location configurationLocation = Platform.getInstallLocation();

        URL url = configurationLocation.getURL();
        // Only the path part of the install location URL is used as the directory.
        File installLocation = new File(url.getPath());
        File licenseFileInInstallLocation = new File(installLocation, LICENSE_FILENAME);

        return new File[] { getUserDirLicenseFile(), licenseFileInBundle, licenseFileInInstallLocation };
    }

    private String tryToLoadLicenseAndReturnErrors() {
        // Keeps the message in invalidMsg so getInvalidMsg reports the result of the last check.
        String msg = tryToLoadLicenseAndReturnErrorsDoNotUseDirectly();
        this.invalidMsg = msg;
        return msg;
    }

    private String tryToLoadLicenseAndReturnErrorsDoNotUseDirectly() {
        try {

            File[] possibleLicenseLocations = getPossibleLicenseLocations();

            File useFile = null;
            // Only the first existing file is used; later locations are not consulted even if that
            // file fails validation.
            for (File file : possibleLicenseLocations) {
                if (file.exists()) {
                    useFile = file;
                    break;
                }
            }
            if (useFile == null) {
                this.licenseValid = false;
                // The message names only the first location, the user directory file.
                String ret = StringUtils.format("Could not find license file. Expected to find it at: %s.",
                        possibleLicenseLocations[0]);
                return ret;
            }

            String encLicense = FileUtils.getFileContents(useFile);
            if (isLicenseValid(encLicense)) {
                this.licenseValid = true;
                return null;
            }
            this.licenseValid = false;
            return null;
        } catch (Throwable e) {
            Log.log(e);
            this.licenseValid = false;
            return e.getMessage();
        }
    }

    /**
     * Returns lower-case field names without the colon mapped to their values, plus "signature";
     * the map is empty if either the info or the signature part is empty.
     */
    private Map<String, String> extractLicenseInfo(String encLicense) {

        // Narrows the text to the part between the START and END markers when they are present.
        int startI = encLicense.indexOf("---START LICENSE---") + "---START LICENSE---".length();
        int endI = encLicense.indexOf("---END LICENSE---");
        if (startI != -1 && endI != -1) {
            encLicense = encLicense.substring(startI, endI);
        }

        FastStringBuffer signatureBuffer = new FastStringBuffer(180);
        FastStringBuffer infoBuffer = new FastStringBuffer(90);

        // Markers are searched in a lower-cased copy, but the substrings are cut from the original
        // text so the base64 keeps its case.
        String encLower = encLicense.toLowerCase();
        int iInfo = encLower.indexOf("info:");
        int iSig = encLower.indexOf("signature:");

        if (iInfo >= 0 && iSig >= 0) {
            // # The license is not just the info in base64. It's:
            // #
            // # Info:
            // # base64
            // # Signature:
            // # signature
            signatureBuffer.append(encLicense.substring(iSig + "signature:".length(), encLicense.length()));
            // The info block is taken as everything from after "info:" up to "signature:", so info
            // is expected to come first.
            infoBuffer.append(encLicense.substring(iInfo + "info:".length(), iSig));

            // Line breaks and spaces inside the base64 blocks are stripped before decoding.
            signatureBuffer.removeWhitespaces();
            infoBuffer.removeWhitespaces();

        } else {

            //# The license may be json encoded in base64.
            String licenseAsString = Base64Coder.decodeString(encLicense.toString(), "utf-8");
            // Without the markers, the whole text is read as base64 of a JSON object with string
            // members "signature" and "info"; any failure reading it is reported as invalid
            // contents.
            try {
                JsonValue jsonValue = JsonValue.readFrom(licenseAsString);
                JsonObject asObject = jsonValue.asObject();
                signatureBuffer.append(asObject.get("signature").asString());
                infoBuffer.append(asObject.get("info").asString());
            } catch (Exception e) {
                throw new RuntimeException("License contents invalid");
            }
        }

        Map<String, String> keyToVal = new HashMap<>();
        if (signatureBuffer.length() == 0 || infoBuffer.length() == 0) {
            // If one is missing, nothing can be done against the license.
            return keyToVal;
        }
        keyToVal.put("signature", signatureBuffer.toString());

        List<String> asList = Arrays.asList( // all keys must end with ':'
                "username:", "email:", "type:", "version:", "devs:", "date:");
        // Go on -- let's get the info.
        String infoAsString = Base64Coder.decodeString(infoBuffer.toString(), "utf-8");
        // The decoded info holds lines such as "Type: PyDev VSCode"; each trimmed line is matched
        // against the prefixes ignoring case.
        List<String> splitInLines = StringUtils.splitInLines(infoAsString);
        int size = splitInLines.size();

        for (int i = 0; i < size; i++) {
            String line = splitInLines.get(i).trim();
            String lowerLine = line.toLowerCase();
            LOOP: for (String string : asList) {
                if (lowerLine.startsWith(string)) {
                    try {
                        String sub = line.substring(string.length()).trim();
                        // The key is the prefix minus its colon and the value keeps its case, so
                        // "Type:  PyDev VSCode " gives key "type" and value "PyDev VSCode"; a
                        // repeated field overwrites the earlier one.
                        String key = string.substring(0, string.length() - 1);
                        keyToVal.put(key, sub);
                    } catch (Exception e) {
                        throw new RuntimeException("Error analyzing line:" + line, e);
                    }
                    // Stops at the first matching prefix, so a line fills at most one field.
                    break LOOP;
                }
            }
        }
        return keyToVal;
    }

    /**
     * Returns true or throws; each failed check is an exception whose message gives the reason.
     */
    public boolean isLicenseValid(String encLicense) throws Exception {

        Map<String, String> info = extractLicenseInfo(encLicense);

        // An empty map leaves every field null, which the following check rejects.
        String name = info.remove("username");
        String eMail = info.remove("email");
        String licenseType = info.remove("type");
        String version = info.remove("version");
        String devs = info.remove("devs");
        String date = info.remove("date");
        String signature = info.remove("signature");

        if (eMail == null || name == null || version == null || licenseType == null || devs == null || date == null) {
            throw new RuntimeException("Invalid license (unable to extract some information from it).");
        }

        // The signed text is the six fields joined by "||" inside ">>" and "<<" in this fixed
        // order, for example ">>n||e||v||t||d||dt<<"; changing the order or separators would stop
        // every existing signature from matching.
        String toSign = ">>" + StringUtils.join("||", Arrays.asList(name, eMail, version, licenseType, devs, date))
                + "<<";

        if (!VerifySignature.verify(signature, toSign)) {
            throw new RuntimeException("Signature invalid.");
        }

        // A case-insensitive prefix match, so any type starting with "pydev vscode" passes.
        if (!licenseType.toLowerCase().startsWith("pydev vscode".toLowerCase())) {
            throw new RuntimeException(
                    "License type invalid. Expecting PyDev VSCode license, found: " + licenseType);
        }

        // "perpetual" in any letter case skips the version check.
        if ("perpetual".equals(version.toLowerCase())) {
            // I.e.: if it's a perpetual license, don't check about version.
        } else {
            // Check that the major version from the license covers the major version of the app.
            String appVersionStr = PyDevLanguageServerPlugin.getVersion();
            if ("Unknown".equals(appVersionStr)) {
                // This exception carries no message, so checkLicenseIsValid returns null as the
                // error text while the license is marked invalid.
                throw new UnknownVersionException();
            }
            Version appVersion = Version.parseVersion(appVersionStr);
            // Only the part before the first dot counts, and a non-numeric part throws
            // NumberFormatException; a license "2.5" is rejected for app "3.1.0" (2 < 3) but
            // accepted for app "2.9.0".
            int licMajorVersion = Integer.parseInt(StringUtils.split(version, '.').get(0));
            int appMajorVersion = appVersion.getMajor();

            if (appMajorVersion > licMajorVersion) {
                throw new RuntimeException(StringUtils.format(
                        "Sorry, but the current license version (%s.x) is not valid for this version of PyDev on VSCode (%s.x).",
                        licMajorVersion, appMajorVersion));
            }
        }

        // Reached only after every check has passed.
        this.lastStatus = new LicenseInfo(name, eMail, version, licenseType, devs);

        return true;
    }

}
