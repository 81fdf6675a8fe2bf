/*
 * One user's print setting for a bill: a default template id plus an ordered list of conditional
 * template rows that callers append to while loading.
 */
package kd.fi.dhc.mircoservice.pojo.dto.mybillprint;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的打印设置（dhc_mybillpsmapping）：默认模板及启用的按条件设置行
 */
public class PrintSettingInfo {

    /** 默认模板id */
    private final String defaultTplId;

    /** 按条件设置的模板，按行号顺序，先匹配的行优先 */
    private final List<FilterTpl> filterTpls = new ArrayList<>();

    public PrintSettingInfo(String defaultTplId) {
        this.defaultTplId = defaultTplId;
    }

    public String getDefaultTplId() {
        return defaultTplId;
    }

    /**
     * Returns the live list, not a copy, so appending to it changes this setting.
     */
    public List<FilterTpl> getFilterTpls() {
        return filterTpls;
    }

    /**
     * 按条件设置行：单据类型（0 为不限）、打印模板id、过滤条件（空为不限）
     */
    public static class FilterTpl {

        /**
         * 0 means the row applies to any bill type.
         */
        private final long billTypeId;

        private final String tplId;

        /**
         * JSON filter rows combined with "and"; blank means no extra condition.
         */
        private final String condition;

        /**
         * Values are stored as given; a blank template id is filtered out by callers before
         * construction.
         */
        public FilterTpl(long billTypeId, String tplId, String condition) {
            this.billTypeId = billTypeId;
            this.tplId = tplId;
            this.condition = condition;
        }

        public long getBillTypeId() {
            return billTypeId;
        }

        public String getTplId() {
            return tplId;
        }

        public String getCondition() {
            return condition;
        }
    }
}
