/*
 * Lets a property tester be declared whether or not the TestNG plugin is installed. When it is,
 * the constructor loads the TestNG tester by reflection and test forwards each call to it;
 * otherwise every test answers false.
 */
package com.zendeno.integrations.eclipse.delegates;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Platform;

public class TestNgPropertyTesterProxy extends PropertyTester {
    private PropertyTester testerDelegate;

    public TestNgPropertyTesterProxy() {
        if (Platform.getBundle("org.testng.eclipse") != null) {
            try {
                // The class is looked up by name, so this class has no compile-time tie to the
                // TestNG tester.
                testerDelegate = (PropertyTester)Class.forName("org.testng.eclipse.launch.tester.TestNGPropertyTester").newInstance();
            } catch (Throwable e) {
                // Any failure is only printed; testerDelegate then stays null.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (testerDelegate != null)
            return testerDelegate.test(receiver, property, args, expectedValue);
        // With no delegate, every property test evaluates to false.
        return false;
    }
}
