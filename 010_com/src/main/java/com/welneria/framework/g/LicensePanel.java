/*
 * Shows a titled panel that flips between a licensed card (licensee and company names with a
 * change button) and an evaluation card (notice, purchase link, enter button), chosen by
 * getLicense().isEvaluation(). It registers as a listener on the license and on each change
 * rewrites the licensed text and picks the card again. Both buttons open the license dialog over
 * the window holding the parent component. The constructor calls the abstract methods, so subclass
 * overrides run before the subclass's own fields are set.
 */
package com.welneria.framework.g;

import com.welneria.framework.gui.InfoTextArea;
import com.welneria.framework.gui.LinkButton;
import com.welneria.framework.gui.LocaleUrlAction;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public abstract class LicensePanel extends JPanel implements LicenseListener, ActionListener {
    /**
     * Card names link each add call to the later show calls.
     */
    private static final String CARD_LICENSED = "licensed";
    private static final String CARD_EVALUATION = "evaluation";

    private CardLayout cardLayout;
    private JComponent parent;
    /**
     * true puts each action button on its own row below the text; false keeps it on the text row
     * after one skipped cell.
     */
    private boolean newLineButtons;
    private JButton changeLicenseButton;
    private JButton enterLicenseButton;
    private InfoTextArea licensedText;
    private InfoTextArea evaluationText;
    private LinkButton qrCode;

    protected LicensePanel(JComponent parent, boolean newLineButtons) {
        this.parent = parent;
        this.newLineButtons = newLineButtons;
        // Order matters: layout builds the cards and shows one, which needs the components, and
        // listeners come last.
        initComponents();
        layoutComponents();
        addListeners();
    }

    protected abstract LicenseDialogLauncher getLicenseDialog();

    protected abstract String getProductEdition();

    protected abstract LicenseInfo getLicense();

    protected abstract URL getPurchaseUrl();

    protected abstract String getProductName();

    protected void initComponents() {
        cardLayout = new CardLayout();
        setLayout(cardLayout);
        setBorder(BorderFactory.createTitledBorder("License Information"));

        changeLicenseButton = new JButton("Change License");
        enterLicenseButton = new JButton("Enter License");

        licensedText = new InfoTextArea();

        evaluationText = new InfoTextArea();
        // The text ends with "at " so the purchase link placed after it completes the sentence.
        evaluationText.setText("This copy of " + getProductName() + " " + getProductEdition() + " is unlicensed and may be used for evaluation purposes only. " +
                "Nag screens and evaluation warnings are removed when purchasing " + getProductName() + " at ");
        URL purchaseUrl = getPurchaseUrl();
        qrCode = new LinkButton(purchaseUrl.toString(), new LocaleUrlAction(purchaseUrl));
    }

    protected void layoutComponents() {
        add(createLicensedPanel(), CARD_LICENSED);
        add(createEvaluationPanel(), CARD_EVALUATION);
        showActiveCard();
    }

    protected void addListeners() {
        changeLicenseButton.addActionListener(this);
        enterLicenseButton.addActionListener(this);

        getLicense().addLicenseListener(this);
    }

    private JPanel createLicensedPanel() {
        JPanel panel = new JPanel(new MigLayout("", "[grow][]", "[][]"));
        panel.add(licensedText, "growx");
        panel.add(changeLicenseButton, "aligny bottom" + (newLineButtons ? ", newline" : ", skip"));
        // Filled now so the licensed card is correct before any change event arrives.
        updateLicensedText();
        return panel;
    }

    private void updateLicensedText() {
        LicenseInfo license = getLicense();
        licensedText.setText("This copy of " + getProductName() + " " + getProductEdition() + " is licensed to:\n\n" +
                license.getLicenseeName() + "\n" +
                license.getCompanyName());
    }

    private JPanel createEvaluationPanel() {
        JPanel panel = new JPanel(new MigLayout("", "[grow][]", "[][][]"));
        panel.add(evaluationText, "growx, spanx");
        panel.add(qrCode);
        panel.add(enterLicenseButton, "aligny bottom" + (newLineButtons ? ", newline" : ", skip"));
        return panel;
    }

    private void showActiveCard() {
        // Re-read each time; a license that leaves evaluation mode switches the panel to the
        // licensed card on the next change event.
        if (getLicense().isEvaluation()) {
            cardLayout.show(this, CARD_EVALUATION);
        } else {
            cardLayout.show(this, CARD_LICENSED);
        }
    }

    @Override
    public void licenseChanged(LicenseEvent event) {
        // The licensed text is refreshed even while the evaluation card shows, so a later switch
        // shows current names.
        updateLicensedText();
        showActiveCard();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == changeLicenseButton || source == enterLicenseButton) {
            openLicenseDialog();
        }
    }

    private void openLicenseDialog() {
        // Uses the window of parent, not of this panel; if parent is in no window, null is passed
        // to open.
        getLicenseDialog().open(SwingUtilities.getWindowAncestor(parent));
    }

}
