/*
 * Holds the entry, normal-exit and exception-exit instruction sequences for a method hook. build
 * compiles a script expression once and derives all three sequences from that single compilation
 * result. EMPTY, whose three sequences are null, stands for "no hook". ScriptHooks hands each
 * sequence to its matching script descriptor.
 */
package com.zendeno.interception.hook;

import com.common.script.eval.MethodDescriptor;
import com.common.script.editor.context.ChoiceSource;
import com.common.script.editor.context.JdkRegistry;
import com.zendeno.launch.JdkChoice;
import com.zendeno.model.script.CodeGenerationException;
import com.zendeno.model.script.CodeGenerator;
import com.zendeno.script.signature.Instruction;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.model.settings.SessionSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A hook variant consisting of entry, exit, and exception code.
 */
public class HookCode
{
    /**
     * Returned when the expression is null or fails to compile; all three getters then return
     * null, so consumers must accept null sequences.
     */
    public static final HookCode EMPTY = new HookCode(null, null, null);

    private InstructionKind enterHook;
    private InstructionKind exitHook;
    private InstructionKind exceptionHook;

    public HookCode(InstructionKind enterHook, InstructionKind exitHook, InstructionKind exceptionHook)
    {
        this.enterHook = enterHook;
        this.exitHook = exitHook;
        this.exceptionHook = exceptionHook;
    }

    /**
     * Each sequence starts with PREFIX only when traceExecution is set, and then HOOK_START. After
     * that, the entry sequence gets the compiled instructions, the exit sequence gets one value
     * instruction unless the result is void, and the exception sequence gets EXCEPTION_HANDLER.
     */
    public static HookCode build(String expression, boolean traceExecution,
        List<String> paramNames, ChoiceSource<JdkChoice> evalContext, JdkRegistry<SessionSettings> jdkRegistry)
    {
        if (expression != null)
        {
            // The same parameter names go to the generator and to each of the three
            // InstructionKind objects built below.
            CodeGenerator codeGenerator = new CodeGenerator(paramNames, evalContext, jdkRegistry);
            try
            {
                // A CodeGenerationException thrown here skips the rest of the try block, and the
                // method ends up returning EMPTY.
                InstructionKind instructionKind = codeGenerator.compileMethod(expression);
                List<Instruction> instructionList = new ArrayList<Instruction>();
                if (traceExecution)
                    instructionList.add(Instruction.PREFIX);
                instructionList.add(Instruction.HOOK_START);
                instructionList.addAll(instructionKind.getInstructions());
                InstructionKind enterHook = new InstructionKind(MethodDescriptor.STANDARD, instructionList, paramNames);

                // A new list is started so the exit steps are not appended to the list already
                // handed to the entry hook; the same holds for the exception list below.
                instructionList = new ArrayList<Instruction>();
                if (traceExecution)
                    instructionList.add(Instruction.PREFIX);
                instructionList.add(Instruction.HOOK_START);
                MethodDescriptor valueType = instructionKind.getValueKind();
                // Example: an expression of type int gets one Instruction for that value kind
                // after HOOK_START, while a void expression ends its exit sequence at HOOK_START.
                if (valueType.getType() != Void.TYPE)
                    instructionList.add(new Instruction(valueType));
                InstructionKind exitHook = new InstructionKind(MethodDescriptor.STANDARD, instructionList, paramNames);

                instructionList = new ArrayList<Instruction>();
                if (traceExecution)
                    instructionList.add(Instruction.PREFIX);
                instructionList.add(Instruction.HOOK_START);
                instructionList.add(Instruction.EXCEPTION_HANDLER);
                InstructionKind exceptionHook = new InstructionKind(MethodDescriptor.STANDARD, instructionList, paramNames);

                return new HookCode(enterHook, exitHook, exceptionHook);
            }
            catch (CodeGenerationException e)
            {
                // After the stack trace is printed, control falls through to the final return of
                // EMPTY.
                e.printStackTrace();
            }
        }
        return EMPTY;
    }

    public InstructionKind getEnterHook()
    {
        return enterHook;
    }

    public InstructionKind getExitHook()
    {
        return exitHook;
    }

    public InstructionKind getExceptionHook()
    {
        return exceptionHook;
    }

}
