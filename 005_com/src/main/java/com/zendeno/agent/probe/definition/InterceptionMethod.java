/*
 * Validates one interception advice method against its target and builds the instrumentation
 * target for it. The constructor checks the advice's return kind against the split, payload and
 * constructor rules, registers the first advice and creates an AdviceSpec from the target's class,
 * name and descriptor. Later addAdvice calls attach more advice to the same target. finish must
 * run after the last addAdvice: it gathers the target parameters that any advice reads, renumbers
 * them densely, builds the advice descriptor and stack size, fills extraArgs and writes the flag
 * bits that the has...Advice getters then read.
 */
package com.zendeno.agent.probe.definition;

import com.zendeno.agent.probe.injection.codegen.CommonTypes;
import com.zendeno.agent.probe.injection.spec.Descriptors;
import com.zendeno.agent.probe.injection.spec.ProbeSpec.MethodSpec;
import com.zendeno.agent.util.collection.primitive.IntHashSet;
import com.zendeno.agent.util.collection.primitive.IntSet;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.api.probe.injected.Payload;
import com.zendeno.api.probe.injected.ProbeContext;
import com.zendeno.api.probe.injected.interception.AdditionalInterception;
import com.zendeno.api.probe.injected.interception.Interception;
import com.zendeno.api.probe.injected.interception.InvocationType;
import com.zendeno.api.probe.injected.parameter.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Type;

public class InterceptionMethod
{

	/**
	 * Compared with the advice method's return type in returnKindOf to pick its ReturnKind.
	 */
	private final static Type PAYLOAD_TYPE = Type.getType(Payload.class);

	private final static Type STRING_TYPE = Type.getType(String.class);

	/**
	 * Instrumentation target built in the constructor; finish later adds its parameter indices and
	 * flag bits.
	 */
	private final AdviceSpec method;

	private final InterceptionSpec spec;

	/**
	 * Set in finish when exit or exception advice reads the receiver of a non-constructor target;
	 * it adds an Object entry to extraArgs.
	 */
	private boolean usesThis;

	/**
	 * Set in finish when exit or exception advice reads target parameters; it adds their erased
	 * types to extraArgs.
	 */
	private boolean usesParameters;

	/**
	 * Constructor counterpart of usesThis; it sets a flag bit on the target instead of extending
	 * extraArgs.
	 */
	private boolean usesConstructorThis;

	private boolean isConstructor;

	/**
	 * Filled by finish: the receiver as Object first, then the erased parameter types, only for
	 * use outside enter advice.
	 */
	private List<Type> extraArgs = new ArrayList<Type>();

	private AdviceMethod enterAdvice;

	private AdviceMethod exitAdvice;

	private AdviceMethod exceptionAdvice;

	/**
	 * descriptor and stackSize stay null and zero until finish runs.
	 */
	private String descriptor;

	private int stackSize;

	private final ReturnKind returnKind;

	/**
	 * True for EXIT or EXCEPTION invocation types even when the spec asks for no exit hook; for
	 * RETURN it depends on the spec alone.
	 */
	private final boolean needsExitHook;
	
	/**
	 * Indexed by the original target parameter numbers, before finish remaps the advice
	 * parameters.
	 */
	private final Type argumentTypes[];
	
	public enum ReturnKind
	{
		STRING,
		PAYLOAD,
		VOID
	}

	InterceptionMethod(MethodSpec method, InterceptionSpec annotation, int id) throws ProbeException
	{
		// spec must be assigned before returnKindOf runs, because its error message reads spec.
		spec = annotation;
		returnKind = returnKindOf(method);
		needsExitHook = annotation.needsExitHook() || annotation.getInvocationType() == InvocationType.EXCEPTION
				|| annotation.getInvocationType() == InvocationType.EXIT;
		// Set before addAdvice below, because checkNotConstructor reads it.
		isConstructor = annotation.getTarget().methodName().equals("<init>");
		if (isConstructor)
		{
			if (annotation.isSplit())
			{
				throw new ProbeException("a constructor injection cannot split the call tree.");
			}
			if (returnKind != ReturnKind.VOID)
			{
				throw new ProbeException("a constructor injection cannot record payloads.");
			}
		}
		// Split: a void return is rejected, a String return always passes, and a Payload return
		// needs payloads. Non-split with payloads: String or Payload, and Payload only for ENTER.
		// Non-split without payloads: void only.
		if (annotation.isSplit())
		{
			if (returnKind == ReturnKind.VOID)
			{
				if (annotation.hasPayloads())
				{
					throw new ProbeException("a split method with payloads must return a String or a "
							+ Payload.class.getSimpleName());
				}
				else
				{
					throw new ProbeException("a split method without payloads must return a String");
				}
			}
			else if ((returnKind == ReturnKind.PAYLOAD) && !annotation.hasPayloads())
			{
				throw new ProbeException("a split method without payloads must return a String");
			}
		}
		else
		{
			if (annotation.hasPayloads())
			{
				if (returnKind == ReturnKind.VOID)
				{
					throw new ProbeException("a payload method must return a String or a "
							+ Payload.class.getSimpleName());
				}
				else if (annotation.getInvocationType() != InvocationType.ENTER && (returnKind == ReturnKind.PAYLOAD))
				{
					throw new ProbeException("you can only return a " + Payload.class.getSimpleName()
							+ " in a method with " + ProbeException.describe(InvocationType.ENTER)
							+ ". To set the name of an enhanced payload at "
							+ ProbeException.describe(annotation.getInvocationType()) + " use "
							+ ProbeContext.class.getSimpleName() + ".createPayloadWithDeferredName() in "
							+ ProbeException.describe(InvocationType.ENTER)
							+ " and add an " + AdditionalInterception.class.getSimpleName() + " with "
							+ ProbeException.describe(annotation.getInvocationType()) + " that returns a String.");
				}
			}
			else
			{
				if (returnKind != ReturnKind.VOID)
				{
					throw new ProbeException("a method annotated with "
							+ Interception.class.getSimpleName() + " must return void");
				}
			}
		}

		addAdvice(method, annotation.getInvocationType());

		// An empty target class name becomes null, which also keeps the subtypes bit below off.
		String p_name = annotation.getTarget().className().length() == 0 ? null : annotation.getTarget().className();

		// Constructor targets always get a void return in their descriptor, whatever return type
		// the target names.
		String retType = isConstructor ? "void" : annotation.getTarget().returnType();
		String desc = Descriptors.create(annotation.getTarget().parameterTypes(), retType);
		argumentTypes = Type.getArgumentTypes(desc);
		long cop = (annotation.getTarget().subtypes() && p_name != null) ? 16L : 0L;

		this.method = new AdviceSpec(p_name, annotation.getTarget().methodName(), desc, 0x1f00000000L | cop);
		// The caller increments id for each interception, so each target in one definition gets a
		// distinct name.
		this.method.setName("target" + id);
	}

	public AdviceMethod getEnterAdvice()
	{
		return enterAdvice;
	}

	public AdviceMethod getExitAdvice()
	{
		return exitAdvice;
	}

	public AdviceMethod getExceptionAdvice()
	{
		return exceptionAdvice;
	}

	public String getDescriptor()
	{
		return descriptor;
	}

	public int getStackSize()
	{
		return stackSize;
	}

	public void finish() throws ProbeException
	{
		// The set merges the indices read by all three advice kinds, so each target parameter
		// appears once.
		IntSet indexSet = new IntHashSet();
		collectParameters(enterAdvice, indexSet);
		collectParameters(exitAdvice, indexSet);
		collectParameters(exceptionAdvice, indexSet);

		// rewrite parameter indices
		int ai[] = indexSet.toArray();
		// After sorting, a parameter's position in ai becomes its new index. Example: advice
		// reading target parameters 2 and 0 gives ai [0, 2], and remapping turns 0 into 0 and 2
		// into 1.
		Arrays.sort(ai);
		remapParameters(enterAdvice, ai);
		remapParameters(exitAdvice, ai);
		remapParameters(exceptionAdvice, ai);

		// set descriptor
		List<Type> adviceTypes = new ArrayList<Type>();
		// ai still holds the original indices, which is what the lookup into argumentTypes needs.
		for (int i : ai)
		{
			Type pt = argumentTypes[i];
			adviceTypes.add(erasure(pt));
		}
		// Example: for a target (int, long, String) with parameters 0 and 2 read, the descriptor
		// is (Ljava/lang/Class;Ljava/lang/Object;ILjava/lang/Object;)V and stackSize is 3 + 1 + 1
		// = 5. A long or double adds 2.
		StringBuilder sb = new StringBuilder("(Ljava/lang/Class;Ljava/lang/Object;");
		stackSize = 3;
		for (Type t : adviceTypes)
		{
			sb.append(t.getDescriptor());
			stackSize += t.getSize();
		}
		sb.append(")V");
		descriptor = sb.toString();

		// Only exit and exception advice set these flags, so an interception used only at ENTER
		// leaves extraArgs empty. A second finish call would append again and remap indices that
		// were already remapped, so finish runs once.
		if (usesThis)
		{
			extraArgs.add(CommonTypes.OBJECT_TYPE);
		}
		if (usesParameters)
		{
			extraArgs.addAll(adviceTypes);
		}

		method.setParameterIndices(ai);
		// record in the target's flags which parts of the advice are used or missing
		long cop = method.getFlags();
		if (usesConstructorThis)
		{
			cop |= 0x10000L;
		}
		// 0x100 is set whenever no advice takes the return value, including when there is no exit
		// advice at all.
		if (exitAdvice == null || exitAdvice.getReturnValueParameter() == null)
		{
			cop |= 0x100L;
		}
		// These three bits are written only for void advice on a target that needs an enter hook.
		// Otherwise they stay clear, and all three has...Advice getters report true.
		if (returnKind == ReturnKind.VOID && needsEnterHook())
		{
			// The enter slot still counts as used when extra arguments must be passed, even
			// without enter advice.
			if (enterAdvice == null && extraArgs.isEmpty())
			{
				cop |= 0x400L;
			}
			if (exitAdvice == null)
			{
				cop |= 0x800L;
			}
			if (exceptionAdvice == null)
			{
				cop |= 0x1000L;
			}
		}
		method.setFlags(cop);
	}

	/**
	 * A constructor's exit or exception advice may not read parameters, so that case throws. THIS
	 * read in enter advice sets no flag.
	 */
	private void collectParameters(AdviceMethod adviceMethod, IntSet indexSet) throws ProbeException
	{
		if (adviceMethod != null)
		{
			for (AdviceParameter ap : adviceMethod.getParameters())
			{
				ParameterKind kind = ap.getKind();
				if (kind == ParameterKind.PARAMETER)
				{
					indexSet.add(ap.getIndex());
					if (adviceMethod != enterAdvice)
					{
						if (isConstructor)
						{
							throw new ProbeException("a constructor injection can use " + Parameter.class.getSimpleName()
									+ " only for " + InvocationType.ENTER.name());
						}
						usesParameters = true;
					}
				}
				else if (adviceMethod != enterAdvice && kind == ParameterKind.THIS)
				{
					if (isConstructor)
					{
						usesConstructorThis = true;
					}
					else
					{
						usesThis = true;
					}
				}
			}
		}
	}

	/**
	 * Every index in the advice is in ai, because collectParameters took it from the same advice.
	 * binarySearch therefore returns its position, never a negative insertion point.
	 */
	private void remapParameters(AdviceMethod adviceMethod, int ai[])
	{
		if (adviceMethod != null)
		{
			for (AdviceParameter ap : adviceMethod.getParameters())
			{
				if (ap.getKind() == ParameterKind.PARAMETER)
				{
					ap.setIndex(Arrays.binarySearch(ai, ap.getIndex()));
				}
			}
		}
	}

	/**
	 * RETURN and EXCEPTION can be added separately and together fill the same two slots as one
	 * EXIT. EXIT is rejected if either slot is taken, and for constructors. Both EXIT advices wrap
	 * the same method and record EXIT as their declared type.
	 */
	public void addAdvice(MethodSpec method, InvocationType type) throws ProbeException
	{
		switch (type)
		{
		case ENTER:
			if (enterAdvice != null)
			{
				throw new ProbeException("a method for type " + ProbeException.describe(InvocationType.ENTER) + " has already been defined");
			}
			enterAdvice = new AdviceMethod(spec, InvocationType.ENTER, InvocationType.ENTER, method);
			break;

		case RETURN:
			checkNoExit();
			exitAdvice = new AdviceMethod(spec, InvocationType.RETURN, InvocationType.RETURN, method);
			break;

		case EXIT:
			checkNotConstructor();
			checkNoExit();
			checkNoException();
			exitAdvice = new AdviceMethod(spec, InvocationType.RETURN, InvocationType.EXIT, method);
			exceptionAdvice = new AdviceMethod(spec, InvocationType.EXCEPTION, InvocationType.EXIT, method);
			break;

		case EXCEPTION:
			checkNotConstructor();
			checkNoException();
			exceptionAdvice = new AdviceMethod(spec, InvocationType.EXCEPTION, InvocationType.EXCEPTION, method);
			break;
		}
	}

	private void checkNotConstructor() throws ProbeException
	{
		if (isConstructor)
		{
			throw new ProbeException("constructor injection can only be done for "
					+ ProbeException.describe(InvocationType.ENTER) + " and "
					+ ProbeException.describe(InvocationType.RETURN));
		}
	}

	private void checkNoExit() throws ProbeException
	{
		if (exitAdvice != null)
		{
			throw new ProbeException("a method for type " + ProbeException.describe(InvocationType.EXIT) + " or "
					+ ProbeException.describe(InvocationType.RETURN) + " has already been defined");
		}
	}

	private void checkNoException() throws ProbeException
	{
		if (exceptionAdvice != null)
		{
			throw new ProbeException("a method for type " + ProbeException.describe(InvocationType.EXIT) + " or "
					+ ProbeException.describe(InvocationType.EXCEPTION) + " has already been defined");
		}
	}

	/**
	 * Anything other than Payload, String or void is rejected, so the constructor's checks only
	 * ever see these three kinds.
	 */
	private ReturnKind returnKindOf(MethodSpec method) throws ProbeException
	{
		if (method.getReturnType().equals(PAYLOAD_TYPE))
		{
			return ReturnKind.PAYLOAD;
		}
		if (method.getReturnType().equals(STRING_TYPE))
		{
			return ReturnKind.STRING;
		}
		if (method.getReturnType().equals(Type.VOID_TYPE))
		{
			return ReturnKind.VOID;
		}
		else
		{
			throw new ProbeException("A method annotated with " + spec.getAnnotationName() + " can only return String, "
					+ Payload.class.getSimpleName() + " or void.");
		}
	}

	public AdviceSpec getMethod()
	{
		return method;
	}

	/**
	 * These getters read the bits that finish sets, so before finish all three report true.
	 */
	public boolean hasEnterAdvice()
	{
		return (method.getFlags() & 0x400L) == 0;
	}

	public boolean hasExitAdvice()
	{
		return (method.getFlags() & 0x800L) == 0;
	}

	public boolean hasExceptionAdvice()
	{
		return (method.getFlags() & 0x1000L) == 0;
	}

	public boolean isUsesThis()
	{
		return usesThis;
	}

	public boolean isUsesConstructorThis()
	{
		return usesConstructorThis;
	}

	/**
	 * Split methods may return a String or Payload, but that does not count as a returned value
	 * here.
	 */
	public boolean returnsValue()
	{
		return !isSplit() && returnKind != ReturnKind.VOID;
	}

	public ReturnKind getReturnKind()
	{
		return returnKind;
	}

	public boolean isSplit()
	{
		return spec.isSplit();
	}

	public boolean hasPayload()
	{
		return isSplit() && spec.hasPayloads();
	}

	public boolean needsEnterHook()
	{
		return isConstructor || spec.needsEnterHook();
	}

	public boolean isExitHooked()
	{
		return needsExitHook;
	}

	public List<Type> getExtraArgs()
	{
		return extraArgs;
	}
	
	/**
	 * The offset is 3 plus the sizes of the earlier target arguments, using original indices.
	 * Example: for (int, long, String), index 2 gives 3 + 1 + 2 = 6.
	 */
	public int getArgOffset(int index)
	{
		int offset = 3;
		for (int i = 0; i < index; i++)
		{
			offset += argumentTypes[i].getSize();
		}
		return offset;
	}

	private static boolean isReferenceType(Type type)
	{
		int sort = type.getSort();
		return sort == Type.OBJECT || sort == Type.ARRAY;
	}

	/**
	 * Object and array types map to Object; primitive types come back unchanged.
	 */
	public static Type erasure(Type type)
	{
		return isReferenceType(type) ? CommonTypes.OBJECT_TYPE : type;
	}

}
