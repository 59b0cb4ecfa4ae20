/*
 * Records persistence activity from a mock JPA entity manager and typed query, routing each
 * intercepted call to the shared probe by method name. Enter handlers act only while the context
 * is recording: getResultList opens a query operation, and persist and remove register an object
 * record for the entity. Exit handlers close the query or object operation, and exceptional exits
 * take the same exit path.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;

public class MockJpaProbe extends JpaComponent {
    public static final String MOCK_ENTITY_MANAGER_CLASS = "com/welneria/mock/jpa/MockEntityManager";
    public static final String GET_RESULT_LIST = "getResultList";
    public static final String PERSIST = "persist";
    public static final String ADD_OBJECT = "addObject";
    public static final String REMOVE_OBJECT = "removeObject";
    public static final String REMOVE = "remove";

    public MockJpaProbe(JpaProbe jpaProbe) {
        super(jpaProbe);
    }

    @Override
    public void interceptionEnter(InterceptorContext interceptorContext0, Object thisRef, Class<?> implementingClass,
            String mockEntityManagerClass, String methodName, String signature, Object[] parameterValues)
            throws Throwable {
        if (!interceptorContext0.isRecording())
            return;

        InterceptorContextImpl interceptorContext = (InterceptorContextImpl) interceptorContext0;

        // addObject and removeObject start an object operation on their argument, with codes 6 and
        // 5 respectively; both are closed by finishObjectOperation on exit.
        if (methodName.equals(GET_RESULT_LIST)) {
            // The operation is labelled with the query object's toString() and is closed by
            // finishQuery in interceptionExit.
            probe.getThreadContext().query.operation = new OperationPayload(interceptorContext, thisRef.toString(),
                    0, null);
        } else if (methodName.equals(PERSIST) || methodName.equals(REMOVE)) {
            // The record is stored under the entity argument; these two methods have no exit
            // handling.
            probe.objectRecords.put(parameterValues[0], probe.createObjectRecord(interceptorContext));
        } else if (methodName.equals(ADD_OBJECT))
            probe.startObjectOperation(interceptorContext, null, parameterValues[0], 6, true);
        else if (methodName.equals(REMOVE_OBJECT))
            probe.startObjectOperation(interceptorContext, null, parameterValues[0], 5, true);
    }

    @Override
    public void interceptionExit(InterceptorContext interceptorContext0, Object thisRef, Class<?> implementingClass,
            String mockEntityManagerClass, String methodName, String signature, Object returnValue) throws Throwable {
        if (!interceptorContext0.isRecording())
            return;

        InterceptorContextImpl interceptorContext = (InterceptorContextImpl) interceptorContext0;

        if (methodName.equals(GET_RESULT_LIST))
            probe.finishQuery((InterceptorContext) interceptorContext);
        else if (methodName.equals(ADD_OBJECT) || methodName.equals(REMOVE_OBJECT)) {
            probe.finishObjectOperation((InterceptorContext) interceptorContext);
        }
    }

    @Override
    public void interceptionExceptionExit(InterceptorContext interceptorContext0, Object thisRef,
            Class<?> implementingClass, String mockEntityManagerClass, String methodName, String signature,
            Throwable t) throws Throwable {
        // The throwable goes in the returnValue slot, which interceptionExit never reads, so
        // failures close operations just as normal returns do.
        interceptionExit(interceptorContext0, thisRef, implementingClass, mockEntityManagerClass, methodName,
                signature, t);
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Class names are in the JVM's slash-separated internal form, and signatures are method
        // descriptors: "(Ljava/lang/Object;)V" takes one Object and returns void.
        return new InterceptionMethod[] {
                new InterceptionMethod("com/welneria/mock/jpa/MockTypedQuery", GET_RESULT_LIST, "()Ljava/util/List;"),
                new InterceptionMethod(MOCK_ENTITY_MANAGER_CLASS, ADD_OBJECT, "(Ljava/lang/Object;)V"),
                new InterceptionMethod(MOCK_ENTITY_MANAGER_CLASS, PERSIST, "(Ljava/lang/Object;)V"),
                new InterceptionMethod(MOCK_ENTITY_MANAGER_CLASS, REMOVE_OBJECT, "(Ljava/lang/Object;)V"),
                new InterceptionMethod(MOCK_ENTITY_MANAGER_CLASS, REMOVE, "(Ljava/lang/Object;)V") };
    }
}
