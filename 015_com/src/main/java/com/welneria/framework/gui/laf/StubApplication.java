package com.welneria.framework.gui.laf;

import com.intellij.diagnostic.LoadingPhase;
import com.intellij.ide.ui.LafManager;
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
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.messages.MessageBus;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;

class StubApplication implements Application {
    /**
     * Call this once, before any code asks the application for its LafManager or UI settings. Any
     * failure in the reflective construction is passed on to the caller.
     */
    public static void initApplication() throws Exception {

        // The theme-provider extension point is registered before LafManagerImpl is instantiated.
        Extensions.getRootArea().registerExtensionPoint(UIThemeProvider.EP_NAME.getName(), UIThemeProvider.class.getName(), ExtensionPoint.Kind.INTERFACE);

        // The no-argument constructor is looked up with getDeclaredConstructor and opened with
        // setAccessible, so that it can be called from here.
        Constructor<LafManagerImpl> defaultConstructor = LafManagerImpl.class.getDeclaredConstructor();
        defaultConstructor.setAccessible(true);
        StubApplication stub = new StubApplication(defaultConstructor.newInstance());
        // The stub becomes the application before registerComponents runs. The new disposable
        // passed as the parent is not kept here.
        ApplicationManager.setApplication(stub, Disposer.newDisposable());
        stub.registerComponents();
    }

    /**
     * This is the single component instance that getComponent hands out.
     */
    private LafManagerImpl lafManager;
    /**
     * This is the root extension area's container, shared with all other users of that area, and
     * not a private container.
     */
    private MutablePicoContainer container;

    public StubApplication(LafManagerImpl lafManager) {
        container = (MutablePicoContainer) Extensions.getRootArea().getPicoContainer();
        this.lafManager = lafManager;
    }

    /**
     * Both settings objects are registered under their class names as keys. The loading phase is
     * then advanced, so that settings code sees the configuration store as initialized.
     */
    private void registerComponents() {
        container.registerComponentInstance(NotRoamableUiSettings.class.getName(), new NotRoamableUiSettings());
        container.registerComponentInstance(UISettings.class.getName(), new UISettings());
        LoadingPhase.setCurrentPhase(LoadingPhase.CONFIGURATION_STORE_INITIALIZED);
    }

    /**
     * All three runReadAction overloads, and the runWriteAction overloads below, never run their
     * argument. The computable variants always return null.
     */
    public void runReadAction(Runnable runnable) {

    }

    public <T> T runReadAction(Computable<T> tComputable) {
        return null;
    }

    public <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> tThrowableComputable) throws E {
        return null;
    }

    public void runWriteAction(Runnable runnable) {

    }

    public <T> T runWriteAction(Computable<T> tComputable) {
        return null;
    }

    public <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> tThrowableComputable) throws E {
        return null;
    }

    public boolean hasWriteAction(Class<?> aClass) {
        return false;
    }

    /**
     * The access assertions never fail, although the isXxxAccessAllowed queries below report
     * false.
     */
    public void assertReadAccessAllowed() {

    }

    public void assertWriteAccessAllowed() {

    }

    public void assertIsDispatchThread() {

    }

    @Deprecated
    public void addApplicationListener(ApplicationListener applicationListener) {

    }

    public void addApplicationListener(ApplicationListener applicationListener, Disposable disposable) {

    }

    @Deprecated
    public void removeApplicationListener(ApplicationListener applicationListener) {

    }

    public void saveAll() {

    }

    public void saveSettings() {

    }

    public void exit() {

    }

    /**
     * None of these three checks report access or the dispatch thread. Each always returns false,
     * whatever thread is calling.
     */
    public boolean isWriteAccessAllowed() {
        return false;
    }

    public boolean isReadAccessAllowed() {
        return false;
    }

    public boolean isDispatchThread() {
        return false;
    }

    /**
     * Any call that needs modality-aware or synchronous scheduling throws
     * UnsupportedOperationException.
     */
    public ModalityInvokator getInvokator() {
        throw new UnsupportedOperationException();
    }

    /**
     * Only invokeLater is functional. It queues the runnable on the AWT event dispatch thread.
     */
    public void invokeLater(Runnable runnable) {
        EventQueue.invokeLater(runnable);
    }

    /**
     * The expiry condition is ignored, so the runnable is always queued.
     */
    public void invokeLater(Runnable runnable, Condition condition) {
        invokeLater(runnable);
    }

    /**
     * The modality state is dropped, and the runnable is queued like any other.
     */
    public void invokeLater(Runnable runnable, ModalityState modalityState) {
        invokeLater(runnable);
    }

    public void invokeLater(Runnable runnable, ModalityState modalityState, Condition condition) {
        invokeLater(runnable);
    }

    /**
     * Both invokeAndWait overloads always throw instead of running the runnable.
     */
    public void invokeAndWait(Runnable runnable, ModalityState modalityState) throws ProcessCanceledException {
        throw new UnsupportedOperationException();
    }

    public void invokeAndWait(Runnable runnable) throws ProcessCanceledException {
        throw new UnsupportedOperationException();
    }

    /**
     * Every modality query, including the default, none, any and per-component ones, resolves to
     * NON_MODAL.
     */
    public ModalityState getCurrentModalityState() {
        return ModalityState.NON_MODAL;
    }

    public ModalityState getModalityStateForComponent(Component component) {
        return getCurrentModalityState();
    }

    public ModalityState getDefaultModalityState() {
        return getCurrentModalityState();
    }

    public ModalityState getNoneModalityState() {
        return getCurrentModalityState();
    }

    public ModalityState getAnyModalityState() {
        return getCurrentModalityState();
    }

    public long getStartTime() {
        return 0;
    }

    public long getIdleTime() {
        return 0;
    }

    public boolean isUnitTestMode() {
        return false;
    }

    public boolean isHeadlessEnvironment() {
        return false;
    }

    public boolean isCommandLine() {
        return false;
    }

    /**
     * No thread pool exists here, so both executeOnPooledThread overloads throw.
     */
    public Future<?> executeOnPooledThread(Runnable runnable) {
        throw new UnsupportedOperationException();
    }

    public <T> Future<T> executeOnPooledThread(Callable<T> callable) {
        throw new UnsupportedOperationException();
    }

    public boolean isDisposeInProgress() {
        return false;
    }

    public boolean isRestartCapable() {
        return false;
    }

    public void restart() {

    }

    /**
     * The application always reports itself as active.
     */
    public boolean isActive() {
        return true;
    }

    @Deprecated
    public AccessToken acquireReadActionLock() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public AccessToken acquireWriteActionLock(Class aClass) {
        throw new UnsupportedOperationException();
    }

    public boolean isInternal() {
        return false;
    }

    public boolean isEAP() {
        return false;
    }

    @Deprecated
    public BaseComponent getComponent(String s) {
        return null;
    }

    /**
     * Only a request for exactly LafManager.class returns an instance. Every other class,
     * including LafManagerImpl itself, yields null.
     */
    public <T> T getComponent(Class<T> sClass) {
        if (sClass == LafManager.class) {
            return sClass.cast(lafManager);
        }
        return null;
    }

    public <T> T getComponent(Class<T> sClass, T t) {
        throw new UnsupportedOperationException();
    }

    /**
     * This returns true for LafManager and for any subtype of it, such as LafManagerImpl, even
     * though getComponent resolves only LafManager itself.
     */
    public boolean hasComponent(Class aClass) {
        return LafManager.class.isAssignableFrom(aClass);
    }

    @Deprecated
    public <T> T[] getComponents(Class<T> tClass) {
        throw new UnsupportedOperationException();
    }

    /**
     * The container returned is the root-area one captured in the constructor.
     */
    public PicoContainer getPicoContainer() {
        return container;
    }

    public MessageBus getMessageBus() {
        throw new UnsupportedOperationException();
    }

    public boolean isDisposed() {
        return false;
    }

    @Deprecated
    public <T> T[] getExtensions(ExtensionPointName<T> name) {
        throw new UnsupportedOperationException();
    }

    public Condition<?> getDisposed() {
        throw new UnsupportedOperationException();
    }

    public void dispose() {

    }

    /**
     * User data is never stored: put discards the value and get always returns null.
     */
    public <T> T getUserData(Key<T> key) {
        return null;
    }

    public <T> void putUserData(Key<T> key, T t) {

    }
}
