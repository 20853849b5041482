/*
 * Flattens a compiled RE2J program into an array of int arrays, one row per instruction, preceded
 * by an entry row that points at the start instruction. Each RE2J opcode is mapped to a smaller
 * set of output opcodes. Case-folded rune instructions are widened into single-point ranges by the
 * fold helper, and any opcode not handled aborts encoding.
 */
package com.google.re2j;

import java.util.TreeSet;

// 将 RE2J 已编译的 Pattern 转换为油猴运行环境可以直接执行的兼容 VM 程序。
// 遇到不支持的正则指令时直接抛出异常，不会静默跳过。
public final class UserscriptPatternProgram {
    private UserscriptPatternProgram() {
    }

    // 返回格式为 [操作码, out, 参数...]；第 0 项为指向起始指令的入口 {1, start}。
    // 输出操作码：0 匹配，1 失败，2 空转移，3 分支，4 零宽断言，5 字符区间。
    public static int[][] encode(Pattern pattern) {
        Prog program = pattern.re2().prog;
        // The size cap is checked before the output table is allocated.
        if (program.numInst() > 8192) {
            throw new IllegalArgumentException(
                    "正则编译结果过大，请简化重复或分组");
        }
        int[][] instructions = new int[program.numInst() + 1][];
        // Out fields keep RE2J numbering, so program instruction k is stored at row k+1.
        instructions[0] = new int[] { 1, program.start };
        for (int i = 0; i < program.numInst(); i++) {
            Inst instruction = program.getInst(i);
            int[] encoded;
            switch (instruction.op) {
                // ALT、ALT_MATCH
                case 1, 2 -> encoded = new int[] { 3, instruction.out, instruction.arg };
                // CAPTURE、NOP
                case 3, 7 -> encoded = new int[] { 2, instruction.out };
                // EMPTY_WIDTH：只保留低 6 位断言标志
                case 4 -> {
                    // For example, an arg of 0x41 keeps only the flag bit 0x01.
                    int flags = instruction.arg & 0x3F;
                    encoded = new int[] { 4, instruction.out, flags };
                }
                // FAIL、MATCH
                case 5 -> encoded = new int[] { 1 };
                case 6 -> encoded = new int[] { 0 };
                // RUNE、RUNE1、RUNE_ANY、RUNE_ANY_NOT_NL
                case 8, 9, 10, 11 -> {
                    int[] runes = instruction.runes;
                    // Bit 0 of arg marks case folding, and the folded result replaces the rune
                    // ranges entirely.
                    if ((instruction.arg & 1) != 0) {
                        runes = simpleFoldedRunes(runes);
                    }
                    if (runes.length == 1) {
                        // A lone rune r becomes the pair r..r so every row lists its ranges as
                        // lo,hi pairs.
                        runes = new int[] { runes[0], runes[0] };
                    }
                    encoded = new int[2 + runes.length];
                    encoded[0] = 5;
                    encoded[1] = instruction.out;
                    System.arraycopy(runes, 0, encoded, 2, runes.length);
                }
                default -> throw new IllegalArgumentException("不支持的正则指令");
            }
            instructions[i + 1] = encoded;
        }
        return instructions;
    }

    // 展开首个字符的大小写折叠轨道，每个字符编码为一个单点区间。
    private static int[] simpleFoldedRunes(int[] runes) {
        TreeSet<Integer> foldedRunes = new TreeSet<>();
        int rune = runes[0];
        int folded = rune;
        do {
            // A repeated rune ends the walk even when the orbit never returns to the starting
            // rune.
            if (!foldedRunes.add(folded)) {
                break;
            }
            if (foldedRunes.size() > 32) {
                throw new IllegalArgumentException("正则大小写折叠异常");
            }
            folded = Unicode.simpleFold(folded);
        } while (folded != rune);
        // The TreeSet sorts the orbit, so for 'k' the pairs are K,K then k,k then the Kelvin sign
        // twice.
        int[] ranges = new int[foldedRunes.size() * 2];
        int i = 0;
        for (int foldedRune : foldedRunes) {
            ranges[i++] = foldedRune;
            ranges[i++] = foldedRune;
        }
        return ranges;
    }
}
