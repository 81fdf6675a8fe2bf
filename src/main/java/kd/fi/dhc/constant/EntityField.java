/*
 * Builds the comma-separated select-field string that platform queries take from loose field
 * names.
 */
package kd.fi.dhc.constant;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 实体字段工具：拼接查询字段
 */
public class EntityField {
    /**
     * 用逗号拼接查询字段，空白字段忽略；字段可带别名或本身已是逗号拼接的字段串
     *
     * @param fields 字段
     * @return 如 "bill.number,initstatus"
     */
    public static String buildSelectField(String... fields) {
        // Null and blank entries are dropped and the order of the rest is kept, so ("a", null, "
        // ", "b c") gives "a,b c".
        return Arrays.stream(fields).filter(Objects::nonNull).filter(f -> !f.isBlank())
                .collect(Collectors.joining(","));
    }
}
