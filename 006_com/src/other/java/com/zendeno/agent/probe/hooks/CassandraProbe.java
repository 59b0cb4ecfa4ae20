/*
 * Times Cassandra driver statements run through Session.execute and Session.executeAsync and
 * reports each as an event plus two telemetry values. beginStatement stores a payload with the
 * statement text and kind in the state obtained from stateHolder; endStatement takes that payload
 * back, finishes its timing, publishes an event and payload info, and adds its time and count to
 * two shared atomic counters. fillTelemetryData drains those counters, so each reading covers only
 * what finished since the previous one.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.threading.ProbeState;
import com.zendeno.agent.probe.threading.ThreadLocalHandle;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.MethodInvoker;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.Unit;

import java.util.concurrent.atomic.AtomicInteger;

public class CassandraProbe extends BaseInterceptorProbe implements TelemetryProbe {

    /**
     * The values 0 and 1 match the positions of the two names given to customTypeNames in
     * getMetaData.
     */
    private static final int STATEMENT_KIND = 0, PREPARED_KIND = 1;

    /**
     * Static, so each newly constructed probe overwrites it with its own metadata.
     */
    static MetaDataImpl metaDataRef;

    private ThreadLocalHandle stateHolder = new ThreadLocalHandle();

    /**
     * Added to by endStatement on whichever thread ran the intercepted call and cleared by
     * fillTelemetryData, so both are atomic.
     */
    private AtomicInteger statementCount = new AtomicInteger();
    private AtomicInteger totalExecutionTime = new AtomicInteger();

    /**
     * Looked up once, from the first bound statement seen and its prepared statement, then reused
     * for every later statement.
     */
    private MethodInvoker preparedStatementGetter, queryStringGetter;

    public CassandraProbe() {
        metaDataRef = this.metaData;
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl mdImpl = (MetaDataImpl) ProbeMetaData.create("Cassandra").payload(true)
                .events(true).telemetry(true).controlObjectView(false);

        mdImpl.customTypeNames(new String[]{"Statement execution", "Prepared statement execution"});

        mdImpl.addCustomTelemetry("Executed Statements", Unit.PLAIN, 1f, "es", true);
        mdImpl.addCustomTelemetry("Average Statement Execution Time", Unit.MICROSECONDS, 1f, "at", true);
        return mdImpl;
    }

    /**
     * Array positions matching the order in which getMetaData adds Executed Statements, then
     * Average Statement Execution Time.
     */
    public static final int COUNT_INDEX = 0, DURATION_INDEX = 1;

    @Override
    public void fillTelemetryData(ProbeContext probeContext, int[] telemetryData) {
        int execCount = statementCount.getAndSet(0);
        int execTime = totalExecutionTime.getAndSet(0);

        telemetryData[COUNT_INDEX] = execCount;
        // Integer average with the remainder dropped: a total of 1000 over 3 statements gives 333;
        // with no statements 0 is reported instead of dividing by zero.
        if (execCount > 0) {
            telemetryData[DURATION_INDEX] = execTime / execCount;
        } else {
            telemetryData[DURATION_INDEX] = 0;
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        int FLAGS = 24832;

        // Both hooks hand only argument 0, the Query, to their handler.
        return new InterceptionMethod[]{
                new InterceptionDefinition("com.datastax.driver.core.Session", "execute",
                        "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSet;", FLAGS)
                        .argumentIndices(new int[]{0}).handlerName("execute_0"),

                new InterceptionDefinition("com.datastax.driver.core.Session", "executeAsync",
                        "(Lcom/datastax/driver/core/Query;)Lcom/datastax/driver/core/ResultSetFuture;", FLAGS)
                        .argumentIndices(new int[]{0}).handlerName("execute_1")
        };
    }

    // mode 1 marks a call to executeAsync
    public void beginStatement(int mode, Class cls, Object target, Object statement) {
        if (!contextImpl.isRecording()) return;

        ProbeState state = (ProbeState) stateHolder.get();

        // A state that already holds work keeps it; a nested intercepted call does not record over
        // it.
        if (!state.isIdle()) return; // we are already doing something

        int kind = getStatementKind(statement);
        String sqlText = buildStatementText(mode, kind, statement);

        OperationPayload sqp = new OperationPayload(contextImpl, kind, sqlText);
        ProbeHandler.fillTimingAndId(contextImpl, sqp);
        state.payload = sqp;
    }

    private int getStatementKind(Object statement) {
        // Only an exact class-name match counts as prepared; any other class, subclasses included,
        // is treated as a plain statement.
        return statement.getClass().getName().equals("com.datastax.driver.core.BoundStatement") ? PREPARED_KIND : STATEMENT_KIND;
    }

    private String buildStatementText(int mode, int kind, Object statement) {
        StringBuilder builder = new StringBuilder();

        if (mode == 1) {
            builder.append("[Async] ");
        }

        // Bound statements are read reflectively via preparedStatement() and then
        // getQueryString(); a null at either step gives <unknown>.
        if (kind == PREPARED_KIND) {
            if (preparedStatementGetter == null) {
                preparedStatementGetter = ReflectionUtil.findMethod(statement.getClass(), "preparedStatement", new Class[0]);
            }
            Object preparedStatement = preparedStatementGetter.invoke(statement);

            if (preparedStatement != null) {
                if (queryStringGetter == null) {
                    queryStringGetter = ReflectionUtil.findMethod(preparedStatement.getClass(), "getQueryString", new Class[0]);
                }
                Object queryString = queryStringGetter.invoke(preparedStatement);

                if (queryString != null) {
                    builder.append(queryString);
                } else {
                    builder.append("<unknown>");
                }
            } else {
                builder.append("<unknown>");
            }
        } else if (kind == STATEMENT_KIND) {
            // Plain statements contribute their toString text, e.g. an async call whose statement
            // prints SELECT 1 yields [Async] SELECT 1.
            builder.append(statement);
        }

        return builder.toString();
    }

    public void endStatement(int id, Class cls, Object target) {
        if (!contextImpl.isRecording()) return;

        OperationPayload payload = (OperationPayload) stateHolder.takePayload();

        // With no pending payload, e.g. when beginStatement returned early, nothing is published
        // or counted.
        if (payload != null) {
            payload.calculateTime(contextImpl);

            BaseProbeEvent probeEvent = (BaseProbeEvent) contextImpl.createCustomEvent(payload, payload.getOperation(), null);
            probeEvent.applyName(contextImpl, payload.takeName());

            contextImpl.addEvent(probeEvent);
            contextImpl.addPayloadInfo(payload);
            // The time is cast to int before joining the running total that fillTelemetryData
            // averages; the count added comes from the payload, not a fixed 1.
            totalExecutionTime.addAndGet((int) payload.getTime(4));
            statementCount.addAndGet(payload.getCount());
        }
    }
}
