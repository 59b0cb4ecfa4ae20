/*
 * Turns the method specs of one probe class into a checked probe definition made of interceptions,
 * additional advice, telemetries, an optional control-object-name method and the probe's metadata.
 * The constructor walks the methods in order and dispatches on each annotation; an
 * AdditionalInterception attaches to the interception of an earlier method, so the order of
 * methods matters. After the walk every InterceptionMethod is finished, and the split, payload and
 * return-value summaries are derived from them. Payload metadata and default telemetries are then
 * set, and targets holds each interception's AdviceSpec in the same order as interceptions.
 */
package com.zendeno.agent.probe.definition;

import com.zendeno.agent.probe.injection.ProbeTypes;
import com.zendeno.agent.probe.injection.codegen.CommonTypes;
import com.zendeno.agent.probe.injection.spec.ProbeSpec;
import com.zendeno.agent.probe.injection.spec.ProbeSpec.MethodSpec;
import com.zendeno.agent.probe.injection.spec.annotation.AnnotationHandler;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.api.probe.injected.ControlObjectName;
import com.zendeno.api.probe.injected.Probe;
import com.zendeno.api.probe.injected.interception.AdditionalInterception;
import com.zendeno.api.probe.injected.interception.Interception;
import com.zendeno.api.probe.injected.interception.PayloadInterception;
import com.zendeno.api.probe.injected.interception.SplitInterception;
import com.zendeno.api.probe.injected.telemetry.Telemetry;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

public class ProbeDefinition
{
	public static final String OBJECT_DESCRIPTOR = "Ljava/lang/Object;";

	private final MetaDataImpl metaData;
	private final List<InterceptionMethod> interceptions = new ArrayList<InterceptionMethod>();
	private final AdviceSpec targets[];
	private final String className;
	private final ClassLoader classLoader;
	private final String controlObjectName;
	private final boolean split;
	private final boolean payload;
	private final boolean returnsValue;
	private final List<TelemetryMethod> telemetries = new ArrayList<TelemetryMethod>();
	/**
	 * Loaded lazily by getTargetClass and then cached.
	 */
	private Class loadedClass;

	public ProbeDefinition(String className, ProbeSpec probeSpec, ClassLoader loader) throws ProbeException
	{
		this.className = className;
		this.classLoader = loader;
		Probe probe = probeSpec.getProbe();
		// metaData is assigned first because resolveCustomTypes writes into it.
		metaData = (MetaDataImpl) MetaDataImpl.create(probe.name());
		if (!"".equals(probe.description()))
		{
			metaData.description(probe.description());
		}
		int customTypes[] = resolveCustomTypes(probe, loader);
		// Starts at 1 and grows with each interception, giving each target a distinct name.
		int id = 1;
		// Interception of the most recent earlier method. It is updated only after all of a
		// method's annotations are handled, so an AdditionalInterception on the same method as a
		// primary one attaches to the previous method's interception.
		InterceptionMethod lastSplitAnn = null;
		InterceptionMethod intercept;
		ServerAddress la = new ServerAddress();
		String controlObjectName = null;
		for (MethodSpec m : probeSpec.getMethods())
		{
			intercept = null;
			try
			{
				for (Annotation ann : m.getAnnotations())
				{
					if (ann instanceof Telemetry)
					{
						checkPublicStatic(m);
						if (!TelemetryMethod.isNumericType(m.getReturnType()))
						{
							throw new ProbeException("telemetry method must return a number type.");
						}
						if (m.getArgumentTypes().length > 0)
						{
							throw new ProbeException("telemetry method cannot have parameters.");
						}
						Telemetry ta = (Telemetry) ann;
						TelemetryMethod tm = new TelemetryMethod(ta, TelemetryMethod.isPlainFormat(ta.format()), m.getName(), m
								.getReturnType());
						la.add(tm);
					}
					else if (ann instanceof Interception || ann instanceof PayloadInterception
							|| ann instanceof SplitInterception)
					{
						checkPublicStatic(m);
						// A method may carry only one of the three primary interception
						// annotations; a second one throws.
						if (intercept != null)
						{
							throw new ProbeException(
									"You can only add a single annotation of the types "
											+ Interception.class.getSimpleName()
											+ ", "
											+ PayloadInterception.class.getSimpleName()
											+ " and "
											+ SplitInterception.class
													.getSimpleName());
						}
						InterceptionMethod iml = new InterceptionMethod(m, new InterceptionSpec(ann), id++);
						intercept = iml;
						interceptions.add(iml);
					}
					else if (ann instanceof AdditionalInterception)
					{
						checkPublicStatic(m);
						if (lastSplitAnn == null)
						{
							throw new ProbeException(AdditionalInterception.class.getSimpleName()
										+ " requires that a previous method is annotated with "
										+ Interception.class.getSimpleName() + ", "
										+ PayloadInterception.class.getSimpleName() + " or "
										+ SplitInterception.class.getSimpleName() + ".");
						}
						// A non-split interception returning a Payload lets its additional advice
						// return String as well; every other case needs void.
						if (lastSplitAnn.returnsValue() && lastSplitAnn.getReturnKind() == InterceptionMethod.ReturnKind.PAYLOAD)
						{
							if (!m.getReturnType().equals(Type.VOID_TYPE)
									&& !m.getReturnType().equals(CommonTypes.STRING_TYPE))
							{
								throw new ProbeException("You must return void or String for this usage of "
										+ AdditionalInterception.class.getSimpleName());
							}
						}
						else
						{
							if (!m.getReturnType().equals(Type.VOID_TYPE))
							{
								throw new ProbeException("You must return void for this usage of "
										+ AdditionalInterception.class.getSimpleName());
							}
						}
						lastSplitAnn.addAdvice(m, ((AdditionalInterception) ann).value());
					}
					else if (ann instanceof ControlObjectName)
					{
						// The duplicate check runs before the modifier checks, so a second
						// annotated method fails with this message even if it is not public
						// static.
						if (controlObjectName != null)
						{
							throw new ProbeException("only one method can be annotated with "
									+ ControlObjectName.class.getSimpleName() + ".");
						}
						checkPublicStatic(m);
						if (!m.getReturnType().equals(CommonTypes.STRING_TYPE))
						{
							throw new ProbeException(ControlObjectName.class.getSimpleName()
									+ " method must return a String.");
						}
						if (m.getArgumentTypes().length != 1 || !m.getArgumentTypes()[0].equals(CommonTypes.OBJECT_TYPE))
						{
							throw new ProbeException(ControlObjectName.class.getSimpleName()
									+ " method have a single Object parameter.");
						}
						controlObjectName = m.getName();
					}
				}
			}
			catch (ProbeException e)
			{
				// The context uses the dotted class name, and the same exception is rethrown,
				// which stops the whole definition.
				e.setContext(className.replace('/', '.'), m);
				throw e;
			}
			if (intercept != null)
			{
				lastSplitAnn = intercept;
			}
		}
		this.controlObjectName = controlObjectName;
		boolean payload = false;
		boolean split = false;
		boolean returnsValue = false;
		// finish runs only after all methods are walked, because later AdditionalInterception
		// methods add advice to earlier interceptions.
		for (InterceptionMethod im : interceptions)
		{
			im.finish();
			if (im.returnsValue())
			{
				// A returned value also counts as a payload, so payload is true when any
				// interception returns a value or is split with payloads.
				payload = true;
				returnsValue = true;
			}
			if (im.hasPayload())
			{
				payload = true;
			}
			if (im.isSplit())
			{
				split = true;
			}
		}
		this.split = split;
		this.payload = payload;
		this.returnsValue = returnsValue;
		if (payload)
		{
			metaData.payload(true);
			metaData.payloadName(metaData.getName());
			metaData.events(probe.events());
			metaData.controlObjectView(probe.controlObjects());
			// Default telemetries are added only for payload probes; the open-control-object one
			// also needs controlObjectView from the probe.
			if (probe.defaultTelemetries())
			{
				metaData.addCountTelemetry("Events", customTypes, "", false);
				metaData.addAverageDurationTelemetry("Average Duration", customTypes, "", false);
				if (metaData.isControlObjectView())
				{
					metaData.addOpenControlObjectTelemetry("Recorded Open Control Objects");
				}
			}
		}
		// Telemetries are created after the payload metadata is set, so they see its final state.
		telemetries.addAll(la.createTelemetries(metaData));

		targets = new AdviceSpec[interceptions.size()];
		for (int i = 0; i < targets.length; i++)
		{
			targets[i] = interceptions.get(i).getMethod();
		}
	}

	private int[] resolveCustomTypes(Probe probe, ClassLoader loader) throws ProbeException
	{
		try
		{
			// The probe annotation is cast to a dynamic proxy handled by AnnotationHandler, and
			// setting the loader lets customTypes resolve classes through it. Any failure,
			// including a failed cast, becomes a ProbeException.
			AnnotationHandler handler = (AnnotationHandler) Proxy.getInvocationHandler(probe);
			handler.setClassLoader(loader);
			return ProbeTypes.configureCustomTypes(metaData, probe.customTypes());
		}
		catch (Throwable e)
		{
			throw new ProbeException("Could not load enum class for customTypes: " + e);
		}
	}

	/**
	 * Both public and static are required; missing either one throws.
	 */
	private void checkPublicStatic(MethodSpec m) throws ProbeException
	{
		if (!Modifier.isPublic(m.getModifiers()) || !Modifier.isStatic(m.getModifiers()))
		{
			throw new ProbeException("annotated method must be public static");
		}
	}

	public MetaDataImpl getMetaData()
	{
		return metaData;
	}

	public List<TelemetryMethod> getTelemetries()
	{
		return telemetries;
	}

	public AdviceSpec[] getTargets()
	{
		return targets;
	}

	public List<InterceptionMethod> getInterceptions()
	{
		return interceptions;
	}

	/**
	 * className uses slashes, so it is converted to dots before loading. A failed load throws and
	 * leaves the cache empty, so the next call tries again.
	 */
	public Class getTargetClass() throws ClassNotFoundException
	{
		if (loadedClass == null)
		{
			loadedClass = classLoader.loadClass(className.replace('/', '.'));
		}
		return loadedClass;
	}

	public String getClassName()
	{
		return className;
	}

	public boolean isSplit()
	{
		return split;
	}

	public boolean hasPayload()
	{
		return payload;
	}

	public boolean isReturnsValue()
	{
		return returnsValue;
	}

	public String getControlObjectName()
	{
		return controlObjectName;
	}

	/**
	 * True when the metadata is marked neither as telemetry nor as payload.
	 */
	public boolean isPlainInterception()
	{
		return !metaData.isTelemetry() && !metaData.isPayload();
	}
}
