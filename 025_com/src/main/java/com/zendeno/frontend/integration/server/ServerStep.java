package com.zendeno.frontend.integration.server;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.buildtools.AgentPathBuilder;
import com.zendeno.buildtools.AgentSettings;
import com.zendeno.buildtools.InvalidConfigException;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.core.wizard.FileLocationStep;
import com.zendeno.frontend.integration.core.wizard.SessionStep;
import com.zendeno.frontend.integration.wizard.IntegrationSummaryStep;
import com.zendeno.platform.HostPlatform;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

import net.miginfocom.swing.MigLayout;

/**
 * One server integration of the integration wizard: the steps it shows and what it does with the
 * answers. The base integration starts the server through its executable (a start script or a
 * service wrapper) with the profiling agent added to the JVM arguments, and creates the session
 * that the profiling GUI uses to connect.
 * <p>
 * Subclasses choose the executable, the command line and the order of {@link #steps} in
 * {@link #init(IntegrationWizard)}.
 */
public abstract class ServerStep
{
    private static final int DEFAULT_PORT = 8849;

    private final String name;

    protected IntegrationWizard wizard;
    protected IntegrationStep[] steps;

    /** Introduction to the integration. */
    protected IntegrationStep defaultStep;
    /** Host the server runs on. */
    protected InputStep nameStep;
    /** Name of the generated start script, shown only when one is generated (see stepFor). */
    protected InputStep configNameStep;
    /** Executable of the server, present when {@link #requiresExecutable()} is true. */
    protected FileLocationStep wrapperStep;
    /** Profiling port, the network location the profiling GUI connects to. */
    protected InputStep locateStep;
    /** Review of the modifications, before they are performed. */
    protected IntegrationSummaryStep serverStep;
    /** The session created for the integrated server. */
    protected SessionStep sessionStep;

    protected HostPlatform platform;
    protected File executable;
    protected String sessionName;
    protected Component parentWindow;
    protected String dialogTitle;

    /**
     * @param name the display name of the integrated server, e.g. "Tanuki service wrapper"
     */
    protected ServerStep(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return name;
    }

    /**
     * Creates the steps. The default order asks for the host, the script name, the executable and
     * the port, then reviews and creates the session. Subclasses call this first and may then set
     * their own order.
     */
    public void init(IntegrationWizard wizard)
    {
        this.wizard = wizard;
        platform = HostPlatform.detectOrDefault();
        executable = null;
        dialogTitle = getDisplayName();

        defaultStep = new InfoStep(wizard, "introStep", getDisplayName(),
                "This wizard integrates " + getDisplayName() + " with ZendeNo. The profiling agent is added to the JVM arguments of the server.");
        nameStep = new InputStep(wizard, "hostStep", "Host", "Name of the host " + getDisplayName() + " runs on:", "localhost");
        configNameStep = new InputStep(wizard, "scriptNameStep", "Start script", "Name of the generated start script:",
                defaultValue() != null ? defaultValue() : defaultName());
        locateStep = new InputStep(wizard, "portStep", "Profiling port", "Port the profiling agent listens on:", String.valueOf(DEFAULT_PORT));
        if (requiresExecutable()) {
            wrapperStep = new FileLocationStep(wizard, executableFilter(), targetDescription(), " in your " + getDisplayName() + " installation");
            wrapperStep.setName("locateExecutable");
        } else {
            wrapperStep = null;
        }
        serverStep = new IntegrationSummaryStep(wizard);
        serverStep.setName("reviewStep");
        sessionStep = new SessionStep(wizard);
        sessionStep.setName("sessionStep");

        parentWindow = defaultStep;
        sessionName = getDisplayName() + " on " + getHostName();

        steps = new IntegrationStep[] {
                defaultStep,
                nameStep,
                stepFor(configNameStep),
                wrapperStep,
                stepFor(locateStep),
                serverStep,
                sessionStep
        };
    }

    /**
     * The steps in the order the wizard shows them, without the ones left out.
     */
    public List<IntegrationStep> getSteps()
    {
        List<IntegrationStep> result = new ArrayList<>(Arrays.asList(steps));
        result.removeIf(Objects::isNull);
        return result;
    }

    /**
     * Returns the step, or null when this integration has nothing to ask there: the start script
     * name is asked only when a start script is generated.
     */
    protected IntegrationStep stepFor(IntegrationStep step)
    {
        if (step == configNameStep && (!requiresExecutable() || allowsDirectLaunch())) {
            return null;
        }
        return step;
    }

    /**
     * Called by the wizard when the user moves from one step to another, with the step names.
     * Returning false keeps the wizard on the old step.
     */
    public boolean handleStepTransition(String oldStep, String newStep)
    {
        if (wrapperStep != null && oldStep.equals(wrapperStep.getName())) {
            executable = wrapperStep.getFile();
        }
        if (newStep.equals(serverStep.getName()) && !oldStep.equals(sessionStep.getName())) {
            sessionName = getDisplayName() + " on " + getHostName();
            updateDisplay();
        }
        if (oldStep.equals(serverStep.getName()) && newStep.equals(sessionStep.getName()) && sessionStep.getSession() == null) {
            String startCommand = null;
            if (requiresExecutable() && executable != null) {
                if (allowsDirectLaunch()) {
                    startCommand = buildCommandLine();
                } else {
                    File script = writeStartScript();
                    if (script == null) {
                        return false;
                    }
                    startCommand = script.getPath();
                }
            }
            SessionConfig sessionConfig = createSession(sessionName, supportsAutoLaunch() ? startCommand : null, null);
            sessionName = sessionConfig.getName();
            sessionStep.setSession(sessionConfig);
        }
        return true;
    }

    /**
     * Whether the created session may start the server itself with the start command.
     */
    protected boolean supportsAutoLaunch()
    {
        return true;
    }

    /**
     * Whether the command line can be run as it is. Otherwise a start script holding it is
     * generated next to the executable.
     */
    protected boolean allowsDirectLaunch()
    {
        return false;
    }

    /**
     * Whether the integration needs the server's executable.
     */
    protected boolean requiresExecutable()
    {
        return true;
    }

    protected MultiFileFilter executableFilter()
    {
        return new MultiFileFilter(platform.isWindows() ? "bat" : "sh", "Start scripts");
    }

    protected String targetDescription()
    {
        return "the start script";
    }

    /**
     * The default name of the generated start script: the executable's name with "_zendeno".
     */
    protected String defaultName()
    {
        return executable != null ? stripExtension(executable.getName()) + "_zendeno" : "start_zendeno";
    }

    /**
     * A preset for the start script name, or null to use {@link #defaultName()}.
     */
    protected String defaultValue()
    {
        return null;
    }

    /**
     * The command that starts the server with profiling, run in the executable's directory. A
     * plain start script gets the agent through JAVA_TOOL_OPTIONS, which every JVM it starts reads.
     */
    protected String buildCommandLine()
    {
        String jvmArguments = getJvmArguments();
        if (platform.isWindows()) {
            return "set \"JAVA_TOOL_OPTIONS=" + jvmArguments + "\" && call " + executable.getName();
        } else {
            return "JAVA_TOOL_OPTIONS=\"" + jvmArguments + "\" ./" + executable.getName();
        }
    }

    /**
     * Appends the service wrapper arguments: the wrapper config file (relative to the wrapper
     * executable's directory), no restarts, and each JVM argument as a numbered
     * wrapper.java.additional entry above the highest index the config file already uses.
     */
    protected void appendCommand(StringBuffer buffer, File configFile, File relativeTo)
    {
        if (platform.isWindows()) {
            buffer.append(" -c");
        }
        buffer.append(' ');
        if (relativeTo != null && relativeTo.getAbsoluteFile().getParentFile() != null) {
            buffer.append(platform.toNativePath(relativeTo.getAbsoluteFile().getParentFile().toPath()
                    .relativize(configFile.getAbsoluteFile().toPath()).toString()));
        } else {
            buffer.append(configFile.getName());
        }
        buffer.append(" wrapper.disable_restarts=TRUE");

        int index = 0;
        Matcher matcher = Pattern.compile("\\s*wrapper\\.java\\.additional\\.(\\d+)=.*").matcher("");
        try {
            for (String line : Files.readAllLines(configFile.toPath(), StandardCharsets.ISO_8859_1)) {
                if (matcher.reset(line).matches()) {
                    index = Math.max(index, Integer.parseInt(matcher.group(1)));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // an unreadable config file has no entries to continue after
        }

        List<String> tokens = new ArrayList<>();
        ArgumentSplitter.split(tokens, getJvmArguments());
        for (String token : tokens) {
            index++;
            buffer.append(" wrapper.java.additional.").append(index).append("=\"").append(token).append("\"")
                  .append(" wrapper.java.additional.").append(index).append(".stripquotes=TRUE");
        }
    }

    /**
     * The JVM argument that loads the profiling agent on the profiling port.
     */
    protected String getJvmArguments()
    {
        try {
            return AgentPathBuilder.build(new AgentSettings(getInstallDir(), getPort(), false, false, null, 0, null));
        } catch (InvalidConfigException e) {
            throw new IllegalStateException(e);
        }
    }

    protected String getHostName()
    {
        String host = nameStep != null ? nameStep.getValue() : "";
        return host.isEmpty() ? "localhost" : host;
    }

    protected int getPort()
    {
        try {
            return Integer.parseInt(locateStep.getValue());
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    /**
     * Creates the session the profiling GUI uses to connect to the integrated server. A start or
     * stop command, when given, is run by the session.
     */
    protected SessionConfig createSession(String name, String startCommand, String stopCommand)
    {
        SessionConfig sessionConfig = new SessionConfig();
        sessionConfig.updateSessionId(false);
        sessionConfig.setSessionType(SessionType.REMOTE_ATTACH);
        sessionConfig.setName(name);
        sessionConfig.setHostName(getHostName());
        sessionConfig.setPort(getPort());
        if (startCommand != null) {
            sessionConfig.setStartCommand(startCommand);
            sessionConfig.setExecuteStartCommand(true);
        }
        if (stopCommand != null) {
            sessionConfig.setStopCommand(stopCommand);
            sessionConfig.setExecuteStopCommand(true);
        }
        ConfigManager.getInstance().getSessions().add(sessionConfig);
        ConfigManager.getInstance().saveAsync();
        return sessionConfig;
    }

    /**
     * Shows in the review step what the integration is about to do.
     */
    protected void updateDisplay()
    {
        DefaultStyledDocument document = new DefaultStyledDocument();
        if (executable != null) {
            appendText(document, "Start " + getDisplayName() + " in the directory\n", IntegrationSummaryStep.PLAIN_STYLE);
            appendText(document, executable.getAbsoluteFile().getParent() + "\n\n", IntegrationSummaryStep.BOLD_STYLE);
            if (!allowsDirectLaunch()) {
                appendText(document, "with the generated start script\n", IntegrationSummaryStep.PLAIN_STYLE);
                appendText(document, getStartScriptFile().getName() + "\n\n", IntegrationSummaryStep.BOLD_STYLE);
            }
            appendText(document, "The start command is\n", IntegrationSummaryStep.PLAIN_STYLE);
            appendText(document, buildCommandLine() + "\n\n", IntegrationSummaryStep.MONO_STYLE);
        } else {
            appendText(document, "Add this JVM argument to the start of " + getDisplayName() + ":\n", IntegrationSummaryStep.PLAIN_STYLE);
            appendText(document, getJvmArguments() + "\n\n", IntegrationSummaryStep.MONO_STYLE);
        }
        appendText(document, "A session named \"" + sessionName + "\" will be created.", IntegrationSummaryStep.PLAIN_STYLE);
        serverStep.showDocument(document);
    }

    protected void appendText(DefaultStyledDocument document, String text, javax.swing.text.AttributeSet style)
    {
        try {
            document.insertString(document.getLength(), text, style);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private File getStartScriptFile()
    {
        String scriptName = configNameStep.getValue().isEmpty() ? defaultName() : configNameStep.getValue();
        return new File(executable.getAbsoluteFile().getParentFile(), scriptName + (platform.isWindows() ? ".bat" : ".sh"));
    }

    /**
     * Writes the start script next to the executable. Returns null after telling the user when it
     * cannot be written.
     */
    private File writeStartScript()
    {
        File script = getStartScriptFile();
        String content = platform.isWindows()
                ? "@echo off\r\ncd /d \"%~dp0\"\r\n" + buildCommandLine() + " %*\r\n"
                : "#!/bin/sh\ncd \"$(dirname \"$0\")\"\n" + buildCommandLine() + " \"$@\"\n";
        try {
            Files.write(script.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            script.setExecutable(true);
            return script;
        } catch (IOException e) {
            DialogUtil.showMessage(parentWindow, dialogTitle, "The start script " + script + " could not be written:\n" + e.getMessage(),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * The ZendeNo installation: the parent of the directory that holds this class's jar file.
     */
    private static File getInstallDir()
    {
        try {
            File location = new File(ServerStep.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File parent = location.getAbsoluteFile().getParentFile();
            return parent != null && parent.getParentFile() != null ? parent.getParentFile() : new File(".").getAbsoluteFile();
        } catch (Exception e) {
            return new File(".").getAbsoluteFile();
        }
    }

    private static String stripExtension(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * A step that only shows a text.
     */
    protected static class InfoStep extends IntegrationStep
    {
        private final String title;
        private final String text;

        public InfoStep(IntegrationWizard wizard, String name, String title, String text)
        {
            super(wizard, name);
            this.title = title;
            this.text = text;
            initialize();
        }

        @Override
        protected String getTitle()
        {
            return title;
        }

        @Override
        public JPanel buildPanel()
        {
            JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
            panel.add(new HtmlTextPane(text), "growx");
            return panel;
        }

        @Override
        public boolean runConsole(Console console) throws UserCanceledException
        {
            printText(text, console);
            console.println();
            return true;
        }
    }

    /**
     * A step that asks for one value, with a preset.
     */
    protected static class InputStep extends IntegrationStep
    {
        private final String title;
        private final String prompt;
        private final String preset;
        private JTextField valueField;

        public InputStep(IntegrationWizard wizard, String name, String title, String prompt, String preset)
        {
            super(wizard, name);
            this.title = title;
            this.prompt = prompt;
            this.preset = preset == null ? "" : preset;
            initialize();
        }

        public String getValue()
        {
            return valueField.getText().trim();
        }

        @Override
        protected String getTitle()
        {
            return title;
        }

        @Override
        protected void createComponents()
        {
            super.createComponents();
            valueField = new JTextField(preset, 30);
        }

        @Override
        public JPanel buildPanel()
        {
            JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
            panel.add(new JLabel(prompt));
            panel.add(valueField, "growx");
            return panel;
        }

        @Override
        public boolean runConsole(Console console) throws UserCanceledException
        {
            String answer = console.askString(prompt, getValue());
            valueField.setText(answer == null ? "" : answer);
            return true;
        }
    }
}
