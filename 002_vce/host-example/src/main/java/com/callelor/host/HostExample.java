/*
 * Example host for the extension bundles (not a stand-in): it does the host IDE's part and no
 * more. It starts Equinox (storage in target/osgi-storage), installs every bundle of the bundles
 * folder beside this code (the platform bundles, the host API stand-in, the extensions), then calls
 * each extension and prints its answers.
 */
package com.callelor.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class HostExample {

    /** The symbolic name of the host API bundle that the extensions require. */
    private static final String HOST_API = "com.callelor.voiceartisan";

    public static void main(String[] args) throws Exception {
        Framework framework = launch(folder().resolveSibling("osgi-storage"));
        try {
            for (Map.Entry<Bundle, Object> entry : extensions(framework).entrySet()) {
                Object extension = entry.getValue();
                System.out.println(entry.getKey().getSymbolicName() + " " + entry.getKey().getVersion() + " ("
                        + extension.getClass().getName() + ")");
                for (String method : extension.getClass().getSimpleName().equals("VCEExtension")
                        ? new String[] { "getInterpreterPath", "getVCPCVersion" }
                        : new String[] { "getLibraryId", "getLibraryName", "getVersion", "getLocation" }) {
                    System.out.println("    " + method + " = " + call(extension, method));
                }
            }
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /**
     * @return the bundles folder beside this code (target/bundles)
     */
    private static Path folder() throws Exception {
        return Path.of(HostExample.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("bundles");
    }

    /**
     * Starts Equinox with the given storage folder, then installs (by reference) and starts every
     * bundle of the bundles folder.
     */
    public static Framework launch(Path storage) throws Exception {
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString(),
                        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        List<Bundle> bundles = new ArrayList<>();
        try (Stream<Path> jars = Files.list(folder())) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                bundles.add(framework.getBundleContext().installBundle("reference:" + jar.toUri()));
            }
        }
        for (Bundle bundle : bundles) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start(Bundle.START_ACTIVATION_POLICY);
            }
        }
        return framework;
    }

    /**
     * @return for each bundle that requires the host API, an instance of its class that implements
     *         one of the host's extension interfaces
     */
    public static Map<Bundle, Object> extensions(Framework framework) throws Exception {
        Map<Bundle, Object> extensions = new LinkedHashMap<>();
        Bundle api = null;
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            if (HOST_API.equals(bundle.getSymbolicName())) {
                api = bundle;
            }
        }
        Class<?> lib = api.loadClass("com.callelor.voiceartisan.extensions.IVLibExtension");
        Class<?> vce = api.loadClass("com.callelor.voiceartisan.extensions.IVCEExtension");
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            String required = bundle.getHeaders().get(Constants.REQUIRE_BUNDLE);
            if (required == null || !required.contains(HOST_API)) {
                continue;
            }
            Enumeration<java.net.URL> entries = bundle.findEntries("/", "*.class", true);
            while (entries != null && entries.hasMoreElements()) {
                String path = entries.nextElement().getPath();
                Class<?> type = bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.'));
                if (lib.isAssignableFrom(type) || vce.isAssignableFrom(type)) {
                    extensions.put(bundle, type.getConstructor().newInstance());
                }
            }
        }
        return extensions;
    }

    /**
     * Calls the extension's method of that name (no arguments).
     */
    public static Object call(Object extension, String method) throws Exception {
        return extension.getClass().getMethod(method).invoke(extension);
    }
}
