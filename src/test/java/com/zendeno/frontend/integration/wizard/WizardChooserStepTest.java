package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.core.ServerVersion;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.text.StyleContext;

import static org.junit.jupiter.api.Assertions.*;

class WizardChooserStepTest
{
    private static class TestWizard extends IntegrationWizard
    {
        int nextCalls;

        @Override
        public boolean hasRequiredActions()
        {
            return false;
        }

        @Override
        public boolean hasModifications()
        {
            return false;
        }

        @Override
        public void next()
        {
            nextCalls++;
        }
    }

    @BeforeAll
    static void installLookAndFeel()
    {
        // The wizard's text panes take their font from the "defaultFont" entry that the program's
        // look-and-feel setup (LafHelper) puts into the UIManager.
        UIManager.put("defaultFont", StyleContext.getDefaultStyleContext().getFont("Dialog", Font.PLAIN, 13));
    }

    @Test
    void selectingAnIdPicksThatVersionInsideItsChoice()
    {
        WizardChooserStep step = new WizardChooserStep(new TestWizard());
        assertNull(step.getSelectedVersion());

        // JBoss 6.0 is one of the versions grouped under the JBoss entry.
        step.selectById(79);
        ServerVersion selected = step.getSelectedVersion();
        assertEquals(79, selected.getId());
        assertEquals("JBoss 6.0", selected.getName());

        // Validating applies the version panel, which keeps the chosen version.
        assertTrue(step.validateStep());
        assertEquals(79, step.getSelectedVersion().getId());
    }

    @Test
    void fixedEntriesComeFirstAndTheRestIsSortedByName()
    {
        WizardChooserStep step = new WizardChooserStep(new TestWizard());
        assertEquals(100, step.wizards.get(0).getVersions().get(0).getId());
        assertEquals(68, step.wizards.get(3).getVersions().get(0).getId());
        for (int i = 5; i < step.wizards.size(); i++) {
            assertTrue(step.wizards.get(i - 1).compareByName(step.wizards.get(i)) <= 0,
                    step.wizards.get(i - 1) + " before " + step.wizards.get(i));
        }
    }
}
