// Tax-base module replacement: the formula results kept in a page cache (FormulaService.query keeps
// the current ones there too).
package kd.taxc.bdtaxr.common.formula.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;

public class CacheUtils {

    private static final String ORIGINAL_KEY = "formulaoriginalresult";
    private static final CacheUtils INSTANCE = new CacheUtils();

    public static CacheUtils getInstance() {
        return INSTANCE;
    }

    /** The current results, or null. */
    public Map<String, String> getDataResult(IPageCache pageCache) {
        String text = pageCache.get(FormulaService.CACHE_KEY);
        return text == null ? null : JSON.parseObject(text, new TypeReference<LinkedHashMap<String, String>>() {
        });
    }

    /** The results as the current and as the original ones. */
    public void setDataAndOrginalResult(IPageCache pageCache, Map<String, String> dataResult) {
        pageCache.put(FormulaService.CACHE_KEY, JSON.toJSONString(dataResult));
        pageCache.put(ORIGINAL_KEY, JSON.toJSONString(dataResult));
    }
}
