/*
 * Runs a forward dataflow pass over one dex method body and reports, for each reachable
 * instruction, which registers hold a known origin: a parameter index as Integer (-1 for the
 * receiver), a static field reference read by sget, or a narrow constant as Long. visit lays
 * instructions out by code-unit address, seeds the parameter registers, then drains a worklist,
 * applying transfer to each instruction and merge to each successor until no state changes. Only
 * after that fixpoint is the visitor called, in instruction order. Bodies with try blocks, any
 * offset instruction other than if-* or goto*, or an unexpected size raise IllegalStateException.
 */
package io.github.torvetia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.FiveRegisterInstruction;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.NarrowLiteralInstruction;
import org.jf.dexlib2.iface.instruction.OffsetInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.RegisterRangeInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;

final class ChromeDexFlow {
    private static final String CONTEXT = "Landroid/content/Context;";
    // Pseudo-register holding the value of the last invoke until move-result picks it up.
    private static final int RESULT = -2;

    /**
     * Receives the state before the instruction runs, read-only, plus the registers listed by a
     * five-register or range form (empty otherwise).
     */
    interface Visitor { void visit(Instruction instruction, Map<Integer,Object> registers, int[] arguments); }

    static void visit(Method method, Visitor visitor) {
        MethodImplementation body = method.getImplementation();
        if (body == null || !body.getTryBlocks().isEmpty())
            throw new IllegalStateException("Unsupported provenance body or exception edges");
        List<Instruction> instructions = new ArrayList<>();
        // offsets maps a code-unit address to a list index and addresses does the reverse, so
        // branch offsets, which count code units, become instruction indices.
        Map<Integer,Integer> offsets = new HashMap<>();
        List<Integer> addresses = new ArrayList<>();
        int address = 0;
        for (Instruction instruction : body.getInstructions()) {
            offsets.put(address, instructions.size());
            addresses.add(address); instructions.add(instruction);
            address += instruction.getCodeUnits();
        }
        if (instructions.isEmpty() || instructions.size() > 10_000) throw new IllegalStateException("Unexpected provenance body size");
        Map<Integer,Object> entry = new HashMap<>();
        int receiver = (method.getAccessFlags() & AccessFlags.STATIC.getValue()) == 0 ? 1 : 0;
        // Parameters occupy the highest registers. Example: 5 registers, instance method (I, J):
        // 1+1+2 = 4 parameter registers, so v1 is the receiver, v2 is parameter 0, and v3–v4 hold
        // parameter 1, tagged only on v3.
        int parameterRegisters = receiver;
        for (CharSequence type : method.getParameterTypes()) parameterRegisters += width(type.toString());
        int argument = body.getRegisterCount() - parameterRegisters;
        // The receiver is tagged -1, parameters by their index.
        if (receiver != 0) entry.put(argument++, -1);
        for (int i = 0; i < method.getParameterTypes().size(); i++) {
            entry.put(argument, i); argument += width(method.getParameterTypes().get(i).toString());
        }
        // A null state marks an instruction not yet reached.
        List<Map<Integer,Object>> states = new ArrayList<>(Collections.nCopies(instructions.size(), null));
        states.set(0, entry);
        ArrayDeque<Integer> work = new ArrayDeque<>(); work.add(0);
        int transfers = 0;
        while (!work.isEmpty()) {
            // After its first assignment a state only loses entries, so the loop settles; the
            // counter is a hard stop.
            if (++transfers > 100_000) throw new IllegalStateException("Provenance graph did not converge");
            int index = work.removeFirst();
            Instruction instruction = instructions.get(index);
            // Transfer works on a copy so the stored state stays the merge of the predecessors'
            // outputs.
            Map<Integer,Object> output = new HashMap<>(states.get(index));
            transfer(instruction, output);
            String name = instruction.getOpcode().name;
            if (instruction instanceof OffsetInstruction) {
                if (!name.startsWith("if-") && !name.startsWith("goto"))
                    throw new IllegalStateException("Unsupported provenance branch: " + name);
                // The offset is relative to the branch's own address; a target inside an
                // instruction has no index and fails.
                Integer target = offsets.get(addresses.get(index) + ((OffsetInstruction) instruction).getCodeOffset());
                if (target == null) throw new IllegalStateException("Invalid provenance branch target");
                merge(states, work, target, output);
                // goto has no fall-through edge; if-* also continues to the next instruction.
                if (name.startsWith("goto")) continue;
            }
            // return and throw end the path, and the last instruction has nothing to fall into.
            if (!name.startsWith("return") && !name.equals("throw") && index + 1 < instructions.size())
                merge(states, work, index + 1, output);
        }
        for (int i = 0; i < instructions.size(); i++)
            if (states.get(i) != null)
                visitor.visit(instructions.get(i), Collections.unmodifiableMap(states.get(i)),
                        arguments(instructions.get(i)));
    }

    /**
     * The first arrival copies the incoming state; later arrivals intersect with it and requeue
     * the target only if an entry was dropped. Integer and Long never compare equal, so parameter
     * 0 on one edge and constant 0 on another do not survive the merge.
     */
    private static void merge(
            List<Map<Integer,Object>> states,
            ArrayDeque<Integer> work,
            int target,
            Map<Integer,Object> incoming) {
        Map<Integer,Object> current = states.get(target);
        if (current == null) { states.set(target, new HashMap<>(incoming)); work.add(target); return; }
        // Keep only registers whose value agrees on every incoming edge.
        if (current.entrySet().removeIf(entry ->
                !Objects.equals(entry.getValue(), incoming.get(entry.getKey())))) work.add(target);
    }

    /**
     * long and double values take a register pair; every other type takes one.
     */
    private static int width(String type) {
        return type.equals("J") || type.equals("D") ? 2 : 1;
    }

    /**
     * Absence means unknown, so a null value clears the register instead of storing null.
     */
    private static void put(Map<Integer,Object> state, int register, Object value) {
        if (value == null) state.remove(register); else state.put(register, value);
    }

    /**
     * RESULT is taken out first, so an invoke's value reaches only the very next instruction and
     * is lost unless that is a move-result. Wide writes also clear the pair's upper register,
     * since only the lower one carries the tag.
     */
    private static void transfer(Instruction instruction, Map<Integer,Object> state) {
        String name = instruction.getOpcode().name; Object result = state.remove(RESULT);
        if (name.startsWith("move-result") && instruction instanceof OneRegisterInstruction) {
            int register = ((OneRegisterInstruction) instruction).getRegisterA();
            put(state, register, result);
            if (name.startsWith("move-result-wide")) state.remove(register + 1);
            return;
        }
        // Copies the source's tag, or clears the destination when the source is unknown;
        // move-exception is a one-register form and reaches the generic clear below.
        if (name.startsWith("move") && instruction instanceof TwoRegisterInstruction) {
            TwoRegisterInstruction move = (TwoRegisterInstruction) instruction;
            put(state, move.getRegisterA(), state.get(move.getRegisterB()));
            if (name.startsWith("move-wide")) state.remove(move.getRegisterA() + 1);
            return;
        }
        if (instruction instanceof ReferenceInstruction && name.startsWith("sget")) {
            Reference reference = ((ReferenceInstruction) instruction).getReference();
            if (reference instanceof FieldReference && instruction instanceof OneRegisterInstruction) {
                OneRegisterInstruction put = (OneRegisterInstruction) instruction;
                state.put(put.getRegisterA(), reference);
                if (name.startsWith("sget-wide")) state.remove(put.getRegisterA() + 1);
                return;
            }
        }
        // Three call shapes pass an int argument's tag to RESULT: Integer.valueOf(int),
        // Context.getString(int) where argument 0 is the receiver, and any static (Context, int)
        // returning Drawable.
        if (instruction instanceof ReferenceInstruction && name.startsWith("invoke")) {
            Reference reference = ((ReferenceInstruction) instruction).getReference();
            if (reference instanceof MethodReference) {
                MethodReference method = (MethodReference) reference;
                int[] arguments = arguments(instruction);
                if (method.getDefiningClass().equals("Ljava/lang/Integer;") &&
                        method.getName().equals("valueOf") &&
                        signature(method, "Ljava/lang/Integer;", "I") &&
                        arguments.length == 1) {
                    put(state, RESULT, state.get(arguments[0])); return;
                }
                if (method.getDefiningClass().equals(CONTEXT) &&
                        method.getName().equals("getString") &&
                        signature(method, "Ljava/lang/String;", "I") &&
                        arguments.length == 2) {
                    put(state, RESULT, state.get(arguments[1])); return;
                }
                if (name.startsWith("invoke-static") &&
                        signature(method, "Landroid/graphics/drawable/Drawable;",
                                CONTEXT, "I") && arguments.length == 2) {
                    put(state, RESULT, state.get(arguments[1])); return;
                }
                // Invokes write no registers, so any other call only leaves RESULT empty.
                return;
            }
        }
        // const-string and const-class are not narrow literals and are cleared below like other
        // writes.
        if (name.startsWith("const") && !name.startsWith("const-wide") &&
                instruction instanceof NarrowLiteralInstruction &&
                instruction instanceof OneRegisterInstruction) {
            state.put(((OneRegisterInstruction) instruction).getRegisterA(),
                    (long) ((NarrowLiteralInstruction) instruction).getNarrowLiteral());
            return;
        }
        // check-cast is excluded because it leaves the same object in its register, so the tag
        // carries through the cast.
        if (!name.equals("check-cast") && instruction.getOpcode().setsRegister() &&
                instruction instanceof OneRegisterInstruction) {
            OneRegisterInstruction out = (OneRegisterInstruction) instruction;
            state.remove(out.getRegisterA());
            if (instruction.getOpcode().setsWideRegister()) state.remove(out.getRegisterA() + 1);
        }
    }

    /**
     * Compares the return type and the exact parameter list; callers check name and defining
     * class.
     */
    private static boolean signature(MethodReference method, String returnType, String... types) {
        return method.getReturnType().equals(returnType) &&
                method.getParameterTypes().equals(List.of(types));
    }

    /**
     * Example: a range form starting at v10 with count 3 gives {10, 11, 12}; a five-register form
     * with count 2 keeps only C and D.
     */
    private static int[] arguments(Instruction invoke) {
        if (invoke instanceof FiveRegisterInstruction) {
            FiveRegisterInstruction five = (FiveRegisterInstruction) invoke;
            return Arrays.copyOf(new int[] {five.getRegisterC(), five.getRegisterD(),
                    five.getRegisterE(), five.getRegisterF(), five.getRegisterG()},
                    five.getRegisterCount());
        }
        if (invoke instanceof RegisterRangeInstruction) {
            RegisterRangeInstruction range = (RegisterRangeInstruction) invoke;
            int[] registers = new int[range.getRegisterCount()];
            for (int i = 0; i < registers.length; i++)
                registers[i] = range.getStartRegister() + i;
            return registers;
        }
        return new int[0];
    }
}
