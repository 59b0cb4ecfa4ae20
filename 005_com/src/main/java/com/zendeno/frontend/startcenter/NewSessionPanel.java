/*
 * Lays out the actions for starting a new session in two titled sections, one holding the
 * new-session button and one the application-server and integration wizard buttons, each with a
 * description beside it, and ends with a note containing a link. The buttons are built from
 * actions supplied by the ActiveViewHolder, so their text and enabled state follow those actions.
 * The constructor creates the buttons before building the layout, because sizing and the sections
 * read them. Choosing the APPSERVER quick-start option clicks the application-server button.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the different options to start a new profiling session.
 */
public class NewSessionPanel extends AbstractStartPanel
{
    public static final String NEW_SESSION = "newSession";
    public static final String TOOLBAR_TITLE = toHtml(FrontendMessages.getMessage("new.session.toolbar"));

    private static final String ATTACH_KEY = "attach";

    private JButton newSessionButton;
    private JButton appServerButton;
    private JButton wizardButton;

    /**
     * Kept here as well as handed to the base class as listener, so the note's link handler can
     * reach it.
     */
    private StartCenter sessionOpener;

    public NewSessionPanel(ActiveViewHolder context, StartCenter sessionOpener)
    {
        super(context, sessionOpener);
        this.sessionOpener = sessionOpener;
        createButtons();
        buildLayout();
    }

    @Override
    public String getTitle()
    {
        return TOOLBAR_TITLE;
    }

    private void createButtons()
    {
        ActiveViewHolder context = getContext();
        newSessionButton = createButton(context.getNewSessionAction());
        newSessionButton.setName(NEW_SESSION);
        appServerButton = createButton(context.getAppServerWizardAction());
        wizardButton = createButton(context.getIntegrationWizardAction());
    }

    private void buildLayout()
    {
        // One filling column; each add wraps to a new row.
        setLayout(new MigLayout("wrap", "[grow, fill]", "[][]"));

        // Gives the lone new-session button the wizard button's size, so the two sections line up.
        matchButtonSize(newSessionButton);

        // manual configuration section
        JPanel toolBar = createSection(
                FrontendMessages.getMessage("manual.configuration.title"),
                Collections.singletonList(newSessionButton),
                FrontendMessages.getMessage("new.session.manual.label")
                );
        add(toolBar);

        // integration wizards section
        toolBar = createSection(
                FrontendMessages.getMessage("integration.wizards.title"),
                Arrays.asList(appServerButton, wizardButton),
                FrontendMessages.getMessage("new.session.integration.wizards.label")
        );
        add(toolBar);

        // An empty growing panel that pushes the note to the bottom.
        add(new JPanel(), "push");
        // The {0} placeholder is filled with the attach key, so the link's href is exactly the
        // string the listener below compares against.
        HtmlLabel note = new HtmlLabel(
                FrontendMessages.buildHtml("startcenter.new.attach",
                        "If you use the <a href=\"{0}\">quick attach feature</a>, " +
                                "you can save a persistent session configuration while closing the profiling session.").format(ATTACH_KEY)
        );
        note.addHyperlinkListener(ev -> {
            // Only activation (a click) counts; hover enter and exit events are ignored.
            if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                if (ev.getDescription().equals(ATTACH_KEY)) {
                    sessionOpener.getCredentials();
                }
            }
        });
        add(note, "gapbottom unrel, gapleft 3");
    }

    private void matchButtonSize(JButton button)
    {
        button.setPreferredSize(wizardButton.getPreferredSize());
        button.setMinimumSize(wizardButton.getPreferredSize());
    }

    private JPanel createSection(String title, List<JButton> buttons, String labelText)
    {
        JPanel toolBar = SwingUtils.createTitledPanel(title);
        // One row per button, so two buttons give the row spec "[][]"; column 0 holds the buttons
        // and column 1 grows.
        toolBar.setLayout(new MigLayout("insets 0", "[][grow]", "[]".repeat(buttons.size())));
        MessageLabel description = new MessageLabel(labelText);
        // "skip" leaves cell 0 free for the first button, and spany lets the description cover all
        // button rows.
        toolBar.add(description, "skip, gapleft 3, growx, spany, align center");
        int count = 0;
        for (JButton button : buttons) {
            // Each button goes into column 0 at the next row in list order; the shared size group
            // "buttons" keeps their widths equal.
            toolBar.add(
                    button, "sgx buttons, cell 0 " + count++);
        }
        return toolBar;
    }

    @Override
    public ActionType getActionType()
    {
        return ActionType.TYPE_NONE;
    }

    @Override
    public void onOptionSelected(QuickStartOption option)
    {
        super.onOptionSelected(option);

        // trigger a default action
        if (option == QuickStartOption.APPSERVER) {
            // Deferred to the event queue so the click runs after the current option handling has
            // finished.
            SwingUtilities.invokeLater(() -> appServerButton.doClick());
        }
    }

    @Override
    public boolean allowsMultiple()
    {
        return false;
    }
}
