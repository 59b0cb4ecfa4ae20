/*
 * Installs a minimal IntelliJ Application so that the platform's look and feel manager can run
 * outside the IDE. setUp must be called once before the manager is used: it marks the registry
 * loaded, builds a root extension area with one light theme, installs this object through
 * ApplicationManager, and then calls initialize. That step creates the LafManagerImpl, puts the UI
 * settings into the pico container and advances the startup state. Afterwards most Application
 * methods do nothing, return a fixed value or throw UnsupportedOperationException. getComponent
 * serves only the LafManager, and the private message bus serves only LafManagerListener
 * publishing.
 */
package com.welneria.framework.gui.laf;

import com.intellij.DynamicBundle;
import com.intellij.diagnostic.LoadingState;
import com.intellij.diagnostic.StartUpMeasurer;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.ide.ui.NotRoamableUiSettings;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.ui.UIThemeProvider;
import com.intellij.ide.ui.laf.LafManagerImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityInvokator;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.extensions.DefaultPluginDescriptor;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.SimpleMessageBusConnection;
import com.intellij.util.messages.Topic;
import com.intellij.util.pico.DefaultPicoContainer;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;

class LafStubApplication implements Application
{
    /**
     * Assigned only by initialize, so it is null until setUp completes, and
     * getComponent(LafManager.class) returns null before then.
     */
    private LafManagerImpl lafManager;

    /**
     * Installs a minimal application so that the IntelliJ look and feel manager can be used.
     */
    public static void setUp() throws Exception
    {
        // Done first, so that any registry lookup made while the following objects are created
        // finds the registry marked as loaded.
        Registry.getInstance().markAsLoaded();

        LafStubApplication app = new LafStubApplication();

        // The area belongs to this application. Setting it as the root area makes lookups through
        // Extensions by extension-point name resolve here.
        ExtensionsAreaImpl area = new ExtensionsAreaImpl(app);
        Extensions.setRootArea(area);
        area.registerExtensionPoint(UIThemeProvider.EP_NAME.getName(), UIThemeProvider.class.getName(),
                ExtensionPoint.Kind.INTERFACE);
        // The theme from createDefaultTheme is the only UIThemeProvider registered here. The empty
        // lambda is the disposable that the registration requires.
        area.getExtensionPoint(UIThemeProvider.EP_NAME).registerExtension(createDefaultTheme(), () -> {});
        // Registered with no extensions, so a lookup of this point finds it and gets nothing back.
        area.registerExtensionPoint(DynamicBundle.LanguageBundleEP.EP_NAME.getName(),
                DynamicBundle.LanguageBundleEP.class.getName(), ExtensionPoint.Kind.INTERFACE);
        // Installed before initialize, so the LafManagerImpl constructor runs while this stub is
        // already the current application.
        ApplicationManager.setApplication(app, Disposer.newDisposable());

        app.initialize();
    }

    /**
     * Builds the light theme entry from a fixed id and a resource path. The plugin descriptor
     * carries an empty plugin id and this class's class loader, which is the loader the entry is
     * tied to.
     */
    private static UIThemeProvider createDefaultTheme()
    {
        UIThemeProvider result = new UIThemeProvider();
        result.id = "JetBrainsLightTheme";
        result.path = "themes/Light.theme.json";
        result.setPluginDescriptor(
                new DefaultPluginDescriptor(PluginId.getId(""), LafStubApplication.class.getClassLoader()));
        return result;
    }

    /**
     * Holds the NotRoamableUiSettings and UISettings instances, keyed by their class names.
     */
    private MutablePicoContainer picoContainer = new DefaultPicoContainer();
    private StubMessageBus messageBus = new StubMessageBus();

    private void initialize() throws Exception
    {
        // getDeclaredConstructor with setAccessible lets the no-argument constructor be called
        // even if it is not public.
        Constructor<LafManagerImpl> constructor = LafManagerImpl.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        lafManager = constructor.newInstance();

        // Keys are class-name strings, so a container lookup by either name returns these
        // instances.
        picoContainer.registerComponentInstance(
                NotRoamableUiSettings.class.getName(), new NotRoamableUiSettings());
        picoContainer.registerComponentInstance(UISettings.class.getName(), new UISettings());

        // The state is advanced only after both settings objects exist in the container.
        StartUpMeasurer.setCurrentState(LoadingState.CONFIGURATION_STORE_INITIALIZED);
    }

    /**
     * The read and write action methods below neither run their argument nor take any lock. The
     * Computable forms return null without calling the computable.
     */
    @Override
    public void runReadAction(@NotNull java.lang.Runnable runnable)
    {

    }

    @Override
    public <T> T runReadAction(@NotNull Computable<T> computable)
    {
        return null;
    }

    @Override
    public <T, E extends Throwable> T runReadAction(@NotNull ThrowableComputable<T, E> throwableComputable) throws E
    {
        return null;
    }

    @Override
    public void runWriteAction(@NotNull java.lang.Runnable runnable)
    {

    }

    @Override
    public <T> T runWriteAction(@NotNull Computable<T> computable)
    {
        return null;
    }

    @Override
    public <T, E extends Throwable> T runWriteAction(@NotNull ThrowableComputable<T, E> throwableComputable) throws E
    {
        return null;
    }

    @Override
    public boolean hasWriteAction(@NotNull Class<?> aClass)
    {
        return false;
    }

    /**
     * The assertion methods accept any thread, even though isReadAccessAllowed and
     * isDispatchThread report false.
     */
    @Override
    public void assertReadAccessAllowed()
    {

    }

    @Override
    public void assertWriteAccessAllowed()
    {

    }

    @Override
    public void assertIsDispatchThread()
    {

    }

    @Deprecated
    @Override
    public void addApplicationListener(@NotNull ApplicationListener applicationListener)
    {

    }

    @Override
    public void addApplicationListener(@NotNull ApplicationListener applicationListener, @NotNull Disposable disposable)
    {

    }

    @Deprecated
    @Override
    public void removeApplicationListener(@NotNull ApplicationListener applicationListener)
    {

    }

    @Override
    public void saveAll()
    {

    }

    @Override
    public void saveSettings()
    {

    }

    @Override
    public void exit()
    {

    }

    @Override
    public boolean isWriteAccessAllowed()
    {
        return false;
    }

    @Override
    public boolean isReadAccessAllowed()
    {
        return false;
    }

    @Override
    public boolean isDispatchThread()
    {
        return false;
    }

    /**
     * Modality-aware scheduling is not offered. Use the invokeLater overloads, which go straight
     * to the AWT queue.
     */
    @Override
    public @NotNull ModalityInvokator getInvokator()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeLater(Runnable runnable)
    {
        // The runnable is queued on the AWT event dispatch thread.
        EventQueue.invokeLater(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, Condition condition)
    {
        // The condition is ignored, so the runnable runs even if the condition would mark it
        // expired. The modality overloads below behave the same way.
        invokeLater(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, @NotNull ModalityState modalityState)
    {
        invokeLater(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, @NotNull ModalityState modalityState, Condition condition)
    {
        invokeLater(runnable);
    }

    /**
     * Both invokeAndWait overloads throw rather than block.
     */
    @Override
    public void invokeAndWait(@NotNull Runnable runnable, @NotNull ModalityState modalityState) throws ProcessCanceledException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeAndWait(@NotNull Runnable runnable) throws ProcessCanceledException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public @NotNull ModalityState getCurrentModalityState()
    {
        // Every modality query in this class ends here, so callers always receive NON_MODAL.
        return ModalityState.NON_MODAL;
    }

    @Override
    public @NotNull ModalityState getModalityStateForComponent(@NotNull Component component)
    {
        return getCurrentModalityState();
    }

    @Override
    public @NotNull ModalityState getDefaultModalityState()
    {
        return getCurrentModalityState();
    }

    @Override
    public @NotNull ModalityState getNoneModalityState()
    {
        return getCurrentModalityState();
    }

    @Override
    public @NotNull ModalityState getAnyModalityState()
    {
        return getCurrentModalityState();
    }

    @Override
    public long getStartTime()
    {
        return 0;
    }

    @Override
    public long getIdleTime()
    {
        return 0;
    }

    @Override
    public boolean isUnitTestMode()
    {
        return false;
    }

    @Override
    public boolean isHeadlessEnvironment()
    {
        return false;
    }

    @Override
    public boolean isCommandLine()
    {
        return false;
    }

    /**
     * No thread pool exists, so both executeOnPooledThread overloads throw.
     */
    @Override
    public @NotNull Future<?> executeOnPooledThread(@NotNull Runnable runnable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> @NotNull Future<T> executeOnPooledThread(@NotNull Callable<T> callable)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRestartCapable()
    {
        return false;
    }

    @Override
    public void restart()
    {

    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Deprecated
    @Override
    public @NotNull AccessToken acquireReadActionLock()
    {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public @NotNull AccessToken acquireWriteActionLock(@NotNull Class aClass)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public boolean isEAP()
    {
        return false;
    }

    @Override
    public <T> T getComponent(Class<T> aClass)
    {
        // This is an identity comparison, so asking for LafManagerImpl.class or any other class
        // returns null.
        if (aClass == LafManager.class)
        {
            return aClass.cast(lafManager);
        }
        return null;
    }

    @Override
    public boolean hasComponent(@NotNull Class aClass)
    {
        // This is looser than getComponent. For example, hasComponent(Object.class) is true
        // because Object is assignable from LafManager, while getComponent(Object.class) returns
        // null.
        return LafManager.class.isAssignableFrom(aClass);
    }

    @Override
    public @NotNull PicoContainer getPicoContainer()
    {
        return picoContainer;
    }

    @Override
    public @NotNull com.intellij.util.messages.MessageBus getMessageBus()
    {
        return messageBus;
    }

    @Override
    public boolean isDisposed()
    {
        return false;
    }

    /**
     * Unlike isDisposed, which always answers false, this method throws.
     */
    @Override
    public Condition<?> getDisposed()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispose()
    {

    }

    /**
     * User data is not stored. putUserData discards the value and getUserData returns null for
     * every key.
     */
    @Override
    public <T> T getUserData(@NotNull Key<T> key)
    {
        return null;
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, T value)
    {

    }

    /**
     * Bus returned by getMessageBus. connect throws, simpleConnect gives a connection that drops
     * subscriptions, and syncPublisher supports a single topic type.
     */
    private static class StubMessageBus implements MessageBus
    {
        @Override
        public MessageBus getParent()
        {
            return null;
        }

        @Override
        public @NotNull MessageBusConnection connect()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public @NotNull MessageBusConnection connect(@NotNull Disposable disposable)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public @NotNull <L> L syncPublisher(@NotNull Topic<L> topic)
        {
            // For a topic whose listener class is LafManagerListener, the result is a listener
            // that ignores every notification. Any other topic throws, with the listener class
            // name as the message.
            Class<?> listenerClass = topic.getListenerClass();
            if (listenerClass == LafManagerListener.class)
            {
                // The cast to L is unchecked. It matches only because the topic's listener class
                // was just compared to LafManagerListener.
                return (L) (LafManagerListener) manager -> {};
            }
            throw new UnsupportedOperationException(listenerClass.getName());
        }

        @Override
        public void dispose()
        {

        }

        @Override
        public boolean isDisposed()
        {
            return false;
        }

        @Override
        public boolean hasUndeliveredEvents(@NotNull Topic<?> topic)
        {
            return false;
        }

        @Override
        public @NotNull SimpleMessageBusConnection simpleConnect()
        {
            // subscribe keeps no handler, so subscribers on this connection never receive
            // anything.
            return new SimpleMessageBusConnection()
            {
                @Override
                public <L> void subscribe(@NotNull Topic<L> topic, @NotNull L handler) throws IllegalStateException
                {

                }

                @Override
                public void disconnect()
                {

                }
            };
        }
    }

    /**
     * Write-thread scheduling throws in every overload, as does assertIsWriteThread, even though
     * isWriteThread reports true.
     */
    @Override
    public void invokeLaterOnWriteThread(@NotNull Runnable action)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeLaterOnWriteThread(@NotNull Runnable action, @NotNull ModalityState modal)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invokeLaterOnWriteThread(@NotNull Runnable action, @NotNull ModalityState modal, @NotNull Condition<?> expired)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void assertIsWriteThread()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWriteThread()
    {
        return true;
    }
}
