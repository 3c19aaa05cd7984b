/*
 * Builds and starts a separate launcher process from an install location, a bundle pool and XML
 * launch settings. The settings string is parsed into LaunchingData, and the executable path is
 * worked out, inside an application bundle on macosx. Built-in program arguments, VM properties
 * and memory settings are added first, then the system environment, then the user's program, VM
 * and environment args from the settings. The process is started with two StreamGobbler threads
 * draining its output. The small-fonts check runs after the user's VM args are added, so that an
 * opt-out given there is seen.
 */
package com.lorrotor.lib;

import java.io.File;
import java.io.IOException;

public class LaunchExecutor {
	public static final String NEVER_USE_PROXY = "lorrotor.monsoon.connection.neverUseProxy";	

	public static void doLaunch(File bundlePool, String launcherName, String launchingConfig,
                                File workspace, String installLocation, String profileLocation,
                                String profileName, File profileFile, String profileID,
                                String os, String ws, String arch, String splashVersion, String[] args)
                                throws IOException {
        String launcher = launcherName;

        // Start from empty data, so a parse failure below leaves empty user args rather than null.
        LaunchingData launchingData = new LaunchingData();
        try {
            // Null or blank text gives empty data, while malformed XML throws; the exception is
            // printed and the empty default stays.
            launchingData = LaunchingData.fromString(launchingConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isMac(os)) {
			// For launcher "eclipse" this gives "Eclipse.app/Contents/MacOS/eclipse"; toAppName
			// needs a non-empty name, since substring(0, 1) throws on "".
			launcher = toAppName(launcherName) + "/Contents/MacOS/" + launcherName;
		}
		String executable = installLocation + File.separator + launcher;
		
		LaunchCommand command = new LaunchCommand(executable, new File(installLocation));
		
		// A workspace given in the args wins over the workspace parameter; with neither, no -data
		// is passed.
		String lorrotorWorkspace = ApplicationArgsUtil.getLorrotorWorkspace(args);
		if (lorrotorWorkspace != null) {
			command.addProgramArg("-data", lorrotorWorkspace);
		} else if (workspace != null) {
			command.addProgramArg("-data", workspace.getAbsolutePath());
		}
		command.addProgramArg("-install", installLocation);
		command.addProgramArg("-configuration", installLocation + File.separator + "configuration");
		command.addProgramArg("-showsplash", getSplashLocation(bundlePool, splashVersion));

        try {
            command.addProgramArg("-showlocation", profileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

		// The same splash path as -showsplash, so the VM property and the program argument point
		// to the same folder.
		command.addVMArg("-Dosgi.splashPath=file://", getSplashLocation(bundlePool, splashVersion));
		command.addVMArg("-Dorg.eclipse.update.reconcile=", "false");
		command.addVMArg("-Declipse.p2.data.area=", new File(bundlePool, "p2").toString());
		// An unset property is left out, so the child does not get the text "null".
		if (System.getProperty("LORROTOR_MONSOON_SERVER") != null) {
			command.addVMArg("-DYOXOS_MONSOON_SERVER=", System.getProperty("LORROTOR_MONSOON_SERVER"));
		}
		
		if (profileID != null && profileID.length() > 0) {
			command.addVMArg("-Dyoxos.profiles=", profileID);
		}
		if (profileFile != null) {
			command.addVMArg("-Dyoxos.profile.file=", profileFile.getAbsolutePath());
		}
		if (System.getProperty("eclipse.launcher") != null) {
			command.addVMArg("-Dyoxos.launcher=", System.getProperty("eclipse.launcher"));
		}
		command.addVMArg("-Xms", "40m");
		command.addVMArg("-Xmx", "512m");

		// parseBoolean gives false for an unset property, so only a value of "true", in any case,
		// passes the flag on.
		boolean skipProxy = Boolean.parseBoolean(System.getProperty(NEVER_USE_PROXY));
		if (skipProxy) {
			command.addVMArg("-Dyoxos.monsoon.connection.neverUseProxy=", "true");	
		}

		// -XX:MaxPermSize only on non-mac Oracle VMs
		 if (!isMac(os) && isOracleVM()) {
			command.addVMArg("-XX:MaxPermSize=", "256m");
		}
        if (isMac(os))
			command.addVMArgs("-Dorg.eclipse.swt.internal.carbon.smallFonts");

		// The system environment comes first, so a user's env arg of the same name replaces it.
		command.initSystemEnvs();

		command.addProgramArgs(launchingData.getProgramArgs());
		command.addVMArgs(launchingData.getVMArgs());
		command.addEnvArgs(launchingData.getEnvArgs());

		// remove the small fonts if user defined
		if (command.getVMArgs().contains("-Dorg.eclipse.swt.internal.carbon.noSmallFonts")
                     || System.getProperty("org.eclipse.swt.internal.carbon.noSmallFonts") != null)
        {
        	// Removing only the built-in flag lets a user noSmallFonts setting, from the VM args
        	// or this VM's properties, switch it off.
        	command.removeVMArg("-Dorg.eclipse.swt.internal.carbon.smallFonts");
		}

        if (isGTK(ws))
            command.addEnvArg("GDK_NATIVE_WINDOWS", "1");
		
		// Each child stream is read to the end on its own thread, so a full pipe buffer cannot
		// stall the child; getInputStream is the child's standard output. This method returns
		// without waiting for the process.
		Process process = command.exec();
		new StreamGobbler("stdin", process.getInputStream()).start();
		new StreamGobbler("stderr", process.getErrorStream()).start();
	}

    private static boolean isOracleVM() {
        // A null vendor property counts as not Oracle.
        String vendor = System.getProperty("java.vendor");
        if (vendor != null && vendor.contains("Oracle"))
            return true;
        return false;
    }

    static boolean isMac(String os) {
        return "macosx".equals(os);
    }

    private static boolean isGTK(String ws) {
        return "gtk".equals(ws);
    }

    private static String toAppName(String launcherName) {
		String firstLetter = launcherName.substring(0, 1).toUpperCase();
		String result = firstLetter + launcherName.substring(1);
		return result + ".app";
	}

	/**
	 * For a bundle pool P and version v this gives P/plugins/org.eclipse.platform_v, or
	 * P/plugins/org.eclipse.platform when the version is null.
	 */
	public static String getSplashLocation(File bundlePool, String version) {
        StringBuilder result = new StringBuilder();
        result.append(bundlePool.getAbsolutePath());
        result.append(File.separator);
        result.append("plugins");
        result.append(File.separator);
        if (version != null) {
            result.append("org.eclipse.platform_" + version);
        } else {
            result.append("org.eclipse.platform");
        }
        return result.toString();
	}

}
