package com.zendeno.frontend.jvmsettings;

import com.welneria.framework.gui.ProceedOption;
import com.zendeno.app.ApplicationUtil;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Checks that a directory is the home of a usable JVM and fills a JVM configuration from it:
 * version and vendor come from the home's release file, and a home without a compiler is a JRE.
 */
public class JvmChecker
{
    private JvmChecker()
    {
    }

    /**
     * Checks the java home of the JVM and fills in what is found out about it. With a parent
     * component the user is told why a home is rejected and asked whether an unsupported release
     * is used anyway; without one an unsupported release is rejected.
     *
     * @param searchParent if the home itself holds no JVM, whether its parent directory may (for
     *                     example, the bin or jre directory was chosen); then the home moves up
     */
    public static boolean check(JreInstall jvm, Component parent, boolean searchParent)
    {
        File home = new File(jvm.getJavaHome());
        if (!isJvmHome(home) && searchParent && home.getParentFile() != null && isJvmHome(home.getParentFile()))
        {
            home = home.getParentFile();
        }
        if (!isJvmHome(home))
        {
            if (parent != null)
            {
                DialogUtil.showMessage(parent, FrontendMessages.getText("no.usable.jvm.title", "Invalid JVM"),
                        FrontendMessages.getText("no.usable.jvm.message", "The selected directory does not contain a Java virtual machine."),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        fill(jvm, home);
        if (jvm.isUnsupported())
        {
            if (parent == null)
            {
                return false;
            }
            ProceedOption option = DialogUtil.confirm(parent, FrontendMessages.getText("confirm.unsupported.jvm.title", "Confirm unsupported JVM"),
                    "The release \"" + jvm.getVersion() + "\" by vendor \"" + jvm.getVendor() + "\" has known problems and is unsupported. " +
                            "Profiling with this JVM may be unstable. Do you want to proceed anyway?",
                    ProceedOption.PROCEED, ProceedOption.CANCEL, JOptionPane.WARNING_MESSAGE);
            return option != null && option.isProceed();
        }
        return true;
    }

    /**
     * @return a new JVM configuration for the home, or null if the directory holds no usable JVM
     *         or an unsupported release
     */
    public static JreInstall createJvm(File home)
    {
        JreInstall jvm = new JreInstall();
        jvm.setJavaHome(home.getAbsolutePath());
        return check(jvm, null, false) ? jvm : null;
    }

    /**
     * A JVM home holds the java launcher in its bin directory.
     */
    public static boolean isJvmHome(File home)
    {
        return new File(new File(home, "bin"), executable("java")).isFile();
    }

    private static void fill(JreInstall jvm, File home)
    {
        jvm.setJavaHome(home.getAbsolutePath());
        readRelease(jvm, home);
        jvm.setJre(!new File(new File(home, "bin"), executable("javac")).isFile());
        jvm.updateModes();
        jvm.updateName();
        if (jvm.getName().trim().isEmpty())
        {
            jvm.setName(home.getName());
        }
    }

    private static String executable(String name)
    {
        return ApplicationUtil.isWindows() ? name + ".exe" : name;
    }

    /**
     * Takes version, vendor and architecture from the release file of the home, if it has one.
     */
    private static void readRelease(JreInstall jvm, File home)
    {
        File releaseFile = new File(home, "release");
        if (!releaseFile.isFile())
        {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(releaseFile))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            return;
        }
        jvm.setVersion(unquote(properties.getProperty("JAVA_VERSION", "")));
        jvm.setVendor(unquote(properties.getProperty("IMPLEMENTOR", "")));
        jvm.setArch(unquote(properties.getProperty("OS_ARCH", "")));
    }

    private static String unquote(String value)
    {
        value = value.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
