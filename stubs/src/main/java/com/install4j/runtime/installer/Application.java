// Stand-in for the installer runtime's com.install4j.runtime.installer.Application (not the real product): the host's part only.
package com.install4j.runtime.installer;

import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.RemoteCallable;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.context.WizardContext;
import com.install4j.api.launcher.Variables;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.ClasspathModificator;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The installer and uninstaller that launcher 061 starts. The real runtime reads the screens,
 * actions and scripts of the installer from the configuration its builder writes; that
 * configuration is not part of this project, so the sequence below names the project's classes:
 * the startup script, the console welcome and directory scripts, the installation (the host's
 * record in {@code .install4j}, the class path script and the init action), then the project's
 * screens with their conditions. Arguments: {@code -dir <installation directory>} (required),
 * {@code -c} for console mode, {@code -uninstall} to run the uninstall action instead.
 */
public class Application {

    private static final String SCRIPT = "com.install4j.script.I4jScript_Internal_";
    private static final String STARTUP_SCRIPT = SCRIPT + "1014";
    private static final String WELCOME_SCRIPT = SCRIPT + "1019";
    private static final String DIRECTORY_SCRIPT = SCRIPT + "1022";
    private static final String CLASS_PATH_SCRIPT = SCRIPT + "1035";
    private static final String INIT_CONDITION = SCRIPT + "1036";
    private static final String INIT_ACTION = "com.zendeno.installer.ZendeNoInitAction";
    /** Screen class and the script of its condition, or null. */
    private static final String[][] SCREENS = {
            {"com.zendeno.installer.IDEIntegrationScreen", null},
            {"com.zendeno.installer.LicenseInfoScreen", SCRIPT + "1038"},
    };
    private static final String UNINSTALL_ACTION = "com.zendeno.installer.ZendeNoUninstallAction";
    private static final String RECORD_DIR = ".install4j";
    private static final String RESPONSE_FILE = "response.varfile";

    private static final Map<String, String> MESSAGES = Map.of(
            "ConsoleWelcomeLabel", "This will install {0} on your computer.\nOK [o, Enter], Cancel [c]",
            "default.installation.directory.console", "Installation directory:",
            "ButtonInstall", "Install",
            "ButtonNext", "Next");

    public static void main(String[] args) {
        File dir = null;
        boolean console = false;
        boolean uninstall = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-c")) {
                console = true;
            } else if (args[i].equals("-uninstall")) {
                uninstall = true;
            } else if (args[i].equals("-dir") && i + 1 < args.length) {
                dir = new File(args[++i]).getAbsoluteFile();
            }
        }
        if (dir == null) {
            System.err.println("usage: -dir <installation directory> [-c] [-uninstall]");
            System.exit(1);
        }
        StandInContext context = new StandInContext(dir, console);
        int exitCode;
        try {
            if (uninstall) {
                exitCode = uninstall(context);
            } else if (console) {
                exitCode = installOnConsole(context);
            } else {
                exitCode = new Wizard(context).run();
            }
        } catch (UserCanceledException e) {
            exitCode = 1;
        } catch (Exception e) {
            context.showFailure(e.toString());
            exitCode = 1;
        }
        System.exit(exitCode);
    }

    private static int uninstall(StandInContext context) throws Exception {
        AbstractUninstallAction action = (AbstractUninstallAction) instantiate(UNINSTALL_ACTION);
        return action.uninstall(context) ? 0 : 1;
    }

    private static int installOnConsole(StandInContext context) throws Exception {
        ConsoleImpl console = ConsoleImpl.getInstance();
        evaluate(STARTUP_SCRIPT, context, null);
        if (!Boolean.TRUE.equals(evaluate(WELCOME_SCRIPT, context, null, null, console))) {
            return 1;
        }
        evaluate(DIRECTORY_SCRIPT, context, null, null, console);
        if (!install(context)) {
            return 1;
        }
        for (InstallerScreen screen : context.screens()) {
            console.println();
            console.println(screen.getTitle());
            console.println(screen.getSubTitle());
        }
        return 0;
    }

    /**
     * The installation step: the host's record directory, the project's actions, then the
     * registered response file variables.
     */
    static boolean install(StandInContext context) throws Exception {
        File recordDir = new File(context.getInstallationDirectory(), RECORD_DIR);
        Files.createDirectories(recordDir.toPath());
        evaluate(CLASS_PATH_SCRIPT, context, null);
        if (Boolean.TRUE.equals(evaluate(INIT_CONDITION, context, null))) {
            InstallAction action = (InstallAction) instantiate(INIT_ACTION);
            if (!action.install(context)) {
                return false;
            }
        }
        StringBuilder text = new StringBuilder("# install4j response file\n");
        text.append("sys.installationDir=").append(context.getInstallationDirectory()).append('\n');
        for (String name : context.responseFileVariables) {
            Object value = context.getVariable(name);
            text.append(name).append('=').append(value == null ? "" : value).append('\n');
        }
        Files.write(new File(recordDir, RESPONSE_FILE).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    static Object instantiate(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Application.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    static Object evaluate(String scriptClass, Object... arguments) throws Exception {
        Script script = (Script) instantiate(scriptClass);
        Method evaluate = Script.class.getDeclaredMethod("evaluate", Object[].class);
        evaluate.setAccessible(true);
        try {
            return evaluate.invoke(script, (Object) arguments);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }
    }

    /**
     * What the installer's code asks of the running installer.
     */
    static class StandInContext implements InstallerContext, UninstallerContext, WizardContext {
        private final File installationDirectory;
        private final boolean console;
        private final Map<String, Object> variables = new HashMap<>();
        final Set<String> responseFileVariables = new LinkedHashSet<>();
        private List<InstallerScreen> screens;
        Wizard wizard;

        StandInContext(File installationDirectory, boolean console) {
            this.installationDirectory = installationDirectory;
            this.console = console;
        }

        /**
         * The screens whose condition holds now, created once.
         */
        List<InstallerScreen> screens() throws Exception {
            if (screens == null) {
                screens = new ArrayList<>();
                for (String[] entry : SCREENS) {
                    InstallerScreen screen = (InstallerScreen) instantiate(entry[0]);
                    if (entry[1] == null || Boolean.TRUE.equals(evaluate(entry[1], this, screen))) {
                        screens.add(screen);
                    }
                }
            }
            return screens;
        }

        void showFailure(String message) {
            if (console || wizard == null) {
                ConsoleImpl.getInstance().showFailure(message);
            } else {
                wizard.setStatus("ERROR: " + message);
                System.err.println("ERROR: " + message);
            }
        }

        @Override
        public ProgressInterface getProgressInterface() {
            return new ProgressInterface() {
                @Override
                public void setStatusMessage(String message) {
                    String text = message == null ? "" : message.replaceAll("<[^>]*>", "");
                    if (console || wizard == null) {
                        ConsoleImpl.getInstance().setStatusMessage(text);
                    } else {
                        wizard.setStatus(text);
                    }
                }

                @Override
                public void setDetailMessage(String message) {
                    if (!console && wizard != null) {
                        wizard.setDetail(message);
                    }
                }

                @Override
                public void setPercentCompleted(int percent) {
                    ConsoleImpl.getInstance().setPercentCompleted(percent);
                }

                @Override
                public void setIndeterminateProgress(boolean indeterminate) {
                    ConsoleImpl.getInstance().setIndeterminateProgress(indeterminate);
                }
            };
        }

        @Override
        public File getInstallationDirectory() {
            return installationDirectory;
        }

        /**
         * There is no installer media here: its content is looked for in the installation
         * directory.
         */
        @Override
        public File getContentDirectory() {
            return installationDirectory;
        }

        @Override
        public Object getVariable(String name) {
            return variables.get(name);
        }

        @Override
        public void setVariable(String name, Object value) {
            variables.put(name, value);
        }

        @Override
        public boolean getBooleanVariable(String name) {
            Object value = variables.get(name);
            return value instanceof Boolean b ? b : value != null && Boolean.parseBoolean(value.toString());
        }

        @Override
        public String getCompilerVariable(String name) {
            try {
                return Variables.getCompilerVariable(name);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public String getMessage(String key) {
            return MESSAGES.getOrDefault(key, key);
        }

        @Override
        public String getMessage(String key, Object... arguments) {
            return MessageFormat.format(getMessage(key), arguments);
        }

        @Override
        public String getApplicationName() {
            String name = getCompilerVariable("sys.fullName");
            return name != null ? name : installationDirectory.getName();
        }

        @Override
        public boolean isConsole() {
            return console;
        }

        @Override
        public boolean isUnattended() {
            return false;
        }

        @Override
        public boolean isCancelling() {
            return false;
        }

        @Override
        public WizardContext getWizardContext() {
            return this;
        }

        @Override
        public void setControlButtonText(ControlButtonType buttonType, String text) {
            if (wizard != null) {
                wizard.setNextText(text);
            }
        }

        @Override
        public void addToClassPath(File file) {
            if (file.exists()) {
                try {
                    ClasspathModificator.addClassPath(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * There is no helper process with other privileges: the work runs in this process.
         */
        @Override
        public Serializable runElevated(RemoteCallable callable, boolean fallbackToUnelevated) {
            return callable.execute();
        }

        @Override
        public Serializable runUnelevated(RemoteCallable callable) {
            return callable.execute();
        }

        @Override
        public boolean isUpdateInstallation() {
            return new File(new File(installationDirectory, RECORD_DIR), RESPONSE_FILE).exists();
        }

        @Override
        public Collection<InstallationComponentSetup> getInstallationComponents() {
            return Collections.emptyList();
        }

        @Override
        public void registerResponseFileVariable(String name) {
            responseFileVariables.add(name);
        }

        @Override
        public void initializeLazilyCreatedScreens() {
            if (wizard != null) {
                wizard.createLazyScreens();
            }
        }

        @Override
        public File getDestinationFile(String relativePath) {
            return new File(installationDirectory, relativePath);
        }
    }

    /**
     * The window of the GUI installer: title, subtitle, the screen's component, Cancel and Next.
     */
    static class Wizard {
        private final StandInContext context;
        private final JFrame frame = new JFrame("Setup");
        private final JLabel title = new JLabel(" ");
        private final JLabel subTitle = new JLabel(" ");
        private final JLabel status = new JLabel(" ");
        private final JLabel detail = new JLabel(" ");
        private final JPanel cards = new JPanel(new CardLayout());
        private final JButton next = new JButton("Next");
        private final Map<InstallerScreen, JComponent> components = new HashMap<>();
        private final CountDownLatch finished = new CountDownLatch(1);
        private volatile int exitCode = 1;
        private int current = -1;

        Wizard(StandInContext context) {
            this.context = context;
            context.wizard = this;
        }

        int run() throws Exception {
            evaluate(STARTUP_SCRIPT, context, null);
            SwingUtilities.invokeAndWait(this::showFrame);
            boolean installed;
            try {
                installed = install(context);
            } catch (Exception e) {
                context.showFailure(e.toString());
                installed = false;
            }
            if (!installed) {
                SwingUtilities.invokeLater(() -> next.setEnabled(false));
            } else {
                List<InstallerScreen> screens = context.screens();
                SwingUtilities.invokeAndWait(this::showNextScreen);
                if (screens.isEmpty()) {
                    return 0;
                }
            }
            finished.await();
            return exitCode;
        }

        private void showFrame() {
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            JPanel header = new JPanel(new BorderLayout());
            header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            header.add(title, BorderLayout.NORTH);
            header.add(subTitle, BorderLayout.SOUTH);
            JPanel progress = new JPanel(new BorderLayout());
            progress.add(status, BorderLayout.NORTH);
            progress.add(detail, BorderLayout.CENTER);
            cards.add(progress, "progress");
            cards.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> finish(1));
            next.setEnabled(false);
            next.addActionListener(e -> nextPressed());
            Box buttons = Box.createHorizontalBox();
            buttons.add(Box.createHorizontalGlue());
            buttons.add(next);
            buttons.add(cancel);
            buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            title.setText("Installing");
            subTitle.setText(context.getInstallationDirectory().getPath());
            frame.getContentPane().add(header, BorderLayout.NORTH);
            frame.getContentPane().add(cards, BorderLayout.CENTER);
            frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    finish(1);
                }
            });
            frame.setSize(640, 480);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        }

        void setStatus(String text) {
            SwingUtilities.invokeLater(() -> status.setText(text));
        }

        void setDetail(String text) {
            SwingUtilities.invokeLater(() -> detail.setText(text));
        }

        void setNextText(String text) {
            SwingUtilities.invokeLater(() -> next.setText(text));
        }

        /**
         * Runs on the installation thread, as the init action asks for it.
         */
        void createLazyScreens() {
            try {
                List<InstallerScreen> screens = context.screens();
                SwingUtilities.invokeAndWait(() -> {
                    for (InstallerScreen screen : screens) {
                        if (screen.isCreateLazily()) {
                            component(screen);
                        }
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private JComponent component(InstallerScreen screen) {
            JComponent component = components.get(screen);
            if (component == null) {
                component = screen.createComponent();
                components.put(screen, component);
                JPanel holder = new JPanel(new BorderLayout());
                holder.add(component, screen.isFillVertical() ? BorderLayout.CENTER : BorderLayout.NORTH);
                cards.add(holder, String.valueOf(System.identityHashCode(screen)));
            }
            return component;
        }

        private void nextPressed() {
            try {
                InstallerScreen screen = context.screens().get(current);
                if (screen.next()) {
                    showNextScreen();
                }
            } catch (Exception e) {
                context.showFailure(e.toString());
            }
        }

        private void showNextScreen() {
            List<InstallerScreen> screens;
            try {
                screens = context.screens();
            } catch (Exception e) {
                context.showFailure(e.toString());
                return;
            }
            current++;
            if (current >= screens.size()) {
                finish(0);
                return;
            }
            InstallerScreen screen = screens.get(current);
            component(screen);
            screen.willActivate();
            title.setText(screen.getTitle());
            subTitle.setText(screen.getSubTitle());
            ((CardLayout) cards.getLayout()).show(cards, String.valueOf(System.identityHashCode(screen)));
            next.setEnabled(true);
            screen.activated();
        }

        private void finish(int code) {
            exitCode = code;
            frame.dispose();
            finished.countDown();
        }
    }
}
