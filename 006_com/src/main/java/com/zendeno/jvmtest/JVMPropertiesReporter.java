package com.zendeno.jvmtest;

/**
 * Started with the launcher of a Java home that is being checked: prints one property of that JVM
 * a line, in the order of the index constants, for the JVM checker to read.
 */
public class JVMPropertiesReporter {

    public static final int VERSION_INDEX = 0;
    public static final int VENDOR_INDEX = 1;
    public static final int ARCH_INDEX = 2;
    public static final int RUNTIME_INFO_INDEX = 3;
    public static final int PLATFORM_INDEX = 4;

    public static final int PROPERTY_COUNT = 5;

    private static final String[] PROPERTY_NAMES = {
            "java.version",
            "java.vendor",
            "os.arch",
            "java.vm.name",
            "os.name"
    };

    public static void main(String[] args) {
        for (int i = 0; i < PROPERTY_COUNT; i++) {
            // A missing property still takes its line, so the indexes stay in place.
            String value = System.getProperty(PROPERTY_NAMES[i]);
            System.out.println(value != null ? value : "");
        }
        System.out.flush();
    }
}
