/*
 * Works out the profiler's install, library, distribution and native binary directories, stores
 * them in static fields, and then starts the native attach client. initialize() runs initPaths()
 * first, because attach() reads installDir. initPaths() chooses the install and root directories
 * from an integration-test build property, a base-dir property or the install locator, then
 * derives the other directories in one of two layouts depending on development mode. attach()
 * picks the platform bin directories, registers services and hands the directories to
 * AttachClient. Until initialize() has run, the getters return null.
 */
package com.zendeno.attach;

import com.welneria.framework.util.InstallLocator;
import com.welneria.framework.util.ServiceRegistry;
import com.exe4j.runtime.util.ResourceHelper;
import com.zendeno.common.PlatformInfo;
import com.zendeno.common.SessionCallback;
import com.zendeno.attach.client.AttachClient;
import com.zendeno.agent.AgentEnvironment;

import java.io.File;
import java.io.IOException;

public class ProfilerPaths {
    public static final String binDirName="bin";
    private static final String probeDirName="probe";
    
    public static final String baseDirProperty="zendeno.baseDir";
    public static final String integrationTestBuildDirProperty="zendeno.integrationTestBuildDir";
    
    private static boolean developmentMode;
    private static File installDir;
    private static File rootDir;
    private static File integrationsDir;
    private static File libDir;
    private static File distDir;
    private static File testDir;
    private static File agentLibsDir;
    private static File binDir;
    private static File agentJar;

    private static File platformBinDir;
    private static File secondaryBinDir;

    /**
     * The order matters: attach() builds every platform bin path from the installDir that
     * initPaths() sets.
     */
    public static void initialize() throws ProfilingException {
        initPaths();
        attach();
    }

    
    public static File getInstallDir() {
        return installDir;
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
    }
    
    public static File getLibDir() {
        return libDir;
    }
    
    public static File getDistDir() {
        return distDir;
    }
    
    public static File getTestDir() {
        return testDir;
    }

    public static File getAgentLibsDir() {
        return agentLibsDir;
    }
    
    public static File getBinDir() {
        return binDir;
    }    

    public static File getAgentJar() {
        return agentJar;
    }
    
    public static File getIntegrationsDir() {
        return integrationsDir;
    }

    /**
     * In development mode subDir is ignored. Otherwise, for example, rootDir /opt/z with subDir
     * "x" gives /opt/z/production/x, which is not canonicalized.
     */
    public static File resolveRootDir(String subDir) {
        if (developmentMode) {
            return rootDir;
        }
        return new File(rootDir+File.separator+"production"+File.separator+subDir);
    }

    public static File getProbeDir() {
        return new File(getLibDir(), probeDirName);
    }

    /**
     * After attach(), the secondary directory is null when it does not exist on disk.
     */
    public static File getPlatformBinDir(boolean secondary) {
        if (secondary) return secondaryBinDir;
        else return platformBinDir;
    }

    /**
     * The integration-test property takes priority over the base-dir property. A base-dir override
     * keeps the locator's development flag, while an integration-test build always forces
     * non-development mode.
     */
    private static void initPaths() {
        String integrationTestBuildDir = System.getProperty(integrationTestBuildDirProperty);
        if (integrationTestBuildDir==null) {
            InstallLocator locator=InstallLocator.forClass(ProfilerPaths.class);
            developmentMode=locator.isDevMode();
            installDir=locator.getRootDir();
            rootDir=locator.getBaseDir();
            String baseDir=System.getProperty(baseDirProperty);
            if (baseDir!=null) {
                installDir=new File(baseDir);
                rootDir=installDir;
            }
        } else {
            developmentMode=false;
            installDir=new File(integrationTestBuildDir);
            rootDir=installDir;
        }
        
        if (developmentMode) {
            agentJar=new File(installDir, "agent.jar");
        } else {
            try {
                // Unless the directory is named "java" or "gradle", both directories climb two
                // levels, so /a/b/c/d becomes /a/b. If canonicalizing fails, the trace is printed
                // and the directories stay as they were.
                if (!installDir.getName().equals("java") && !installDir.getName().equals("gradle")) {
                    installDir = new File(installDir, "../..").getCanonicalFile();
                    rootDir = new File(rootDir, "../..").getCanonicalFile();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The agent jar resolves to rootDir/../../dist/bin/agent.jar without canonicalization.
            String distBinPath = "../../dist/"+binDirName+File.separator;
            agentJar=new File(rootDir, distBinPath+"agent.jar");
        }
        
        try {
            if (developmentMode) {
                integrationsDir=new File(installDir, "../integrations").getCanonicalFile();
                libDir=new File(installDir, "../lib").getCanonicalFile();
                distDir=new File(installDir, "..").getCanonicalFile();
                testDir=new File(distDir,"test");
                agentLibsDir=new File(libDir,"api");
                binDir=new File(distDir, "bin");
            } else {
                // These two directories stay non-canonical. canonicalOrAbsolute never throws, so
                // the surrounding catch can only be reached from the development branch.
                integrationsDir=new File(rootDir, "../../dist/integrations");
                libDir=new File(rootDir, "../../lib");
                distDir=canonicalOrAbsolute(new File(rootDir, "../../dist"));
                testDir=canonicalOrAbsolute(new File(rootDir, "../../modules/integration_test/testResources/gui"));
                agentLibsDir=canonicalOrAbsolute(new File(rootDir, "../gradle/zendeno/agent/libs"));
                binDir=canonicalOrAbsolute(new File(installDir, "../../dist/bin"));
                // The runtime resource directory is only set in the non-development layout, as the
                // .install4j folder under dist.
                ResourceHelper.setRuntimeDir(new File(distDir, ".install4j"));
            }
        } catch (IOException ex) {
            throw new RuntimeException("Missing directory " + ex.getMessage());
        }
    }
    
    private static void attach() throws ProfilingException {
        // This local variable shadows the bin directory name constant; false selects the primary
        // platform binary directory.
        String binDirName= PlatformInfo.getBinDirName(false);

        // A run counts as packaged only when the agent is loaded from a JAR and no
        // integration-test build directory is set.
        if (!isPackagedRun()) {
            // we run from the development environment
            try {
                // The lookup tries installDir/../../dist/bin/<name> first, then
                // installDir/dist/bin/<name>. If neither exists, it fails with a RuntimeException
                // rather than a ProfilingException.
                platformBinDir=new File(installDir, "../../dist/bin/"+binDirName).getCanonicalFile();
                if (!platformBinDir.exists()) {
                    platformBinDir = new File(installDir, "dist/bin/"+binDirName).getCanonicalFile();
                    if (!platformBinDir.exists()) {
                        throw new RuntimeException("Directory " + platformBinDir.toString() + " does not exist.");
                    }
                }
            } catch (IOException ex) {
                throw new RuntimeException("Directory " + platformBinDir.toString() + " could not be resolved.");
            }
            try {
                // The secondary directory is optional, so resolution failures here are ignored and
                // its existence is checked further down.
                secondaryBinDir=new File(installDir, "../../dist/bin/"+PlatformInfo.getBinDirName(true)).getCanonicalFile();
                if (!secondaryBinDir.exists()) {
                    secondaryBinDir=new File(installDir, "dist/bin/"+PlatformInfo.getBinDirName(true)).getCanonicalFile();
                }
            } catch (IOException ex) {}
        } else {
            // we are running from the packaged installation
            File file=new File(installDir, binDirName);
            if (!file.exists()) {
                // A platform name of "unknown" means no supported platform matched, so the OS name
                // and architecture are printed and included in the error.
                if (binDirName.equals("unknown")) {
                    System.err.println(describePlatform());
                    throw new ProfilingException(Messages.get("profiling.not.supported.alert"), Messages.get("profiling.not.supported.message")+"\n"+describePlatform());
                }
                System.out.println(file.getPath());
                // The missing directory's path fills the {0} placeholder, whether the message
                // comes from the bundle or from the default text.
                throw new ProfilingException(Messages.get("wrong.target.platform.alert"), Messages.getWithDefault("wrong.target.platform.message",
                        "The ZendeNo distribution you have installed is not intended for the\n"+
                        "platform you are running on. The directory\n\n"+
                        "{0}\n\n"+
                        "must exist in your ZendeNo installation. Profiling will not work on this machine."
                ).format(file.getPath()));
            } else {
                platformBinDir = file;
                secondaryBinDir = new File(installDir, PlatformInfo.getBinDirName(true));
            }
        }

        // Setting this to null is how getPlatformBinDir(true) and AttachClient learn that there is
        // no secondary directory.
        if (!secondaryBinDir.exists()) secondaryBinDir=null;
        ServiceRegistry.register(resolveRootDir(PlatformInfo.getRuntimeName()));

        // The callback is registered before attaching. Because onAttached is synchronized on the
        // listener, concurrent attach notifications run execute() one at a time.
        final SessionCallback sessionCallback=new SessionCallback();
        ServiceRegistry.register(sessionCallback);
        AttachClient.attach(platformBinDir, secondaryBinDir, new AttachClient.AttachListener() {
            @Override
            public synchronized void onAttached() {
                sessionCallback.execute();
            }
        });
    }

    private static String describePlatform() {
        return "OS-NAME: "+PlatformInfo.osName+"\nOS-ARCH: "+PlatformInfo.osArch;
    }
    
    private static boolean isPackagedRun() {
        // Leaving the integration-test property unset is part of the packaged condition, so
        // integration builds take the development-style bin lookup.
        return AgentEnvironment.isLoadedFromJAR() && System.getProperty(integrationTestBuildDirProperty)==null;
    }
    
    public static File resolvePath(String path) {
        return resolveFile(new File(path));
    }
    
    /**
     * Absolute files are returned unchanged. A relative path such as bin/x with distDir
     * /opt/z/dist becomes /opt/z/dist/bin/x. If canonicalization fails, the non-canonical file is
     * kept.
     */
    public static File resolveFile(File file) {
        if (!file.isAbsolute()) {
            file=new File(getDistDir(), file.getPath());
            try {
                file=file.getCanonicalFile();
            } catch (IOException ex) {
                // ok
            }
        }
        return file;
    }

    /**
     * When canonicalization throws, the absolute form is returned instead, so callers always get a
     * usable path.
     */
    private static File canonicalOrAbsolute(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException ex) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * Carries an alert title separately from the message text, as the attach errors build them
     * from two message keys.
     */
    public static class ProfilingException extends Exception {
        private String title;

        public ProfilingException(String title, String message) {
            super(message);
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
