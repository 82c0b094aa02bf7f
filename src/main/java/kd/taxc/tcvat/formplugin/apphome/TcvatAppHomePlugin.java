/*
 * Runs the tax home page: it chooses the organisation shown and works out a default tax period for
 * it. On new data it caches the orgs the user may see, takes the org already in the model or a
 * default one, and clears it when the org check rejects it. refreshCache looks up the org's
 * registered province and city in the tax calendar for this year and month, and caches the
 * resulting period under "period_" plus the org id. When the org changes, an empty or rejected
 * choice is set back to the cached org; the cache is then refreshed and the grid container is told
 * to reload.
 */
package kd.taxc.tcvat.formplugin.apphome;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.apphome.AppHomeService;

public class TcvatAppHomePlugin extends AbstractFormPlugin {
    /**
     * Calendar months start at zero, so each key is shifted by one to give 1 to 12. The value is
     * the calendar column read for that month; for example Calendar.MARCH is 2, so key 3 maps to
     * "march".
     */
    private static Map<Integer, String> monthMap = new HashMap<>();
    
    static {
        monthMap.put(Calendar.JANUARY + 1, "january");
        monthMap.put(Calendar.FEBRUARY + 1, "february");
        monthMap.put(Calendar.MARCH + 1, "march");
        monthMap.put(Calendar.APRIL + 1, "april");
        monthMap.put(Calendar.MAY + 1, "may");
        monthMap.put(Calendar.JUNE + 1, "june");
        monthMap.put(Calendar.JULY + 1, "july");
        monthMap.put(Calendar.AUGUST + 1, "august");
        monthMap.put(Calendar.SEPTEMBER + 1, "september");
        monthMap.put(Calendar.OCTOBER + 1, "october");
        monthMap.put(Calendar.NOVEMBER + 1, "november");
        monthMap.put(Calendar.DECEMBER + 1, "december");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
    	List<Long> hasPermOrgList = OrgCheckUtil.hasPermOrgList(hasPermOrgs);
    	// Stores the permitted org ids as JSON in the page cache under "orgList".
    	getPageCache().put("orgList",SerializationUtils.toJsonString(hasPermOrgList));
        Object object = getModel().getValue("org");
        Long orgid = null;
        // With no org in the model, a default org is chosen from the request's org and the
        // permitted list. A null result stops here, so neither setValue nor refreshCache runs.
        if(object == null){//1. 判断是否设置默认组织或者上一次选择组织
        	orgid = OrgCheckUtil.setDefaultOrg(this.getView(),Long.valueOf(RequestContext.get().getOrgId()), hasPermOrgList);
        	if(null == orgid) {
        		return;
        	}else {//如果上次或者默认设置的组织已经被设置成纳税申报中的非法组织，则提示选择正确组织
        		// A true result from the check means the org is rejected, so the field is cleared.
        		// The check here uses the fixed app "tcvat", while propertyChanged uses the form's
        		// own app id.
        		if(OrgCheckUtil.check(this.getView(), String.valueOf(orgid), "tcvat","zzs")) {
    	        	orgid = null;
    	        }
        	}
        }else {
        	orgid = ((DynamicObject)object).getLong("id");
        }
        getModel().setValue("org", orgid);
        refreshCache();

    }
    
    /**
     * Caches the current org id under "org", which propertyChanged uses to revert. It then
     * computes the default period only when this org has none cached yet.
     */
    private void refreshCache(){
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if(org == null){
            getPageCache().remove("org");
            return;
        }
        getPageCache().put("org", org.getString("id"));
        if(getPageCache().get("period_"+org.getPkValue()) != null) return;
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(String.valueOf(org.getPkValue())));
        DynamicObject taxmain = result.getData();
        // Without a tax main record or a registered address nothing is cached, so the next call
        // queries again.
        if (taxmain == null || StringUtil.isBlank(taxmain.getString("registeraddress"))) {
            return;
        }
        Map<String, Object> provinceAndCityMap = AppHomeService.getProvinceAndCityid(taxmain.getLong("registeraddress"));

        // 获取税期日期
        QFilter provinceFilter = new QFilter("entryentity.provinces", "=", provinceAndCityMap.get("provinceid"));
        QFilter cityFilter = new QFilter("entryentity.city", "=", provinceAndCityMap.get("cityid"));
        QFilter taxtypeFilter = new QFilter("entryentity.taxtype", "=", "1");
        QFilter methodsFilter = new QFilter("entryentity.methods", "=", "2");
        Date now = new Date();
        // Date.getYear counts from 1900 and getMonth starts at zero, so month comes out as 1 to 12
        // and matches the monthMap keys.
        int year = now.getYear() + 1900;
        int month = now.getMonth() + 1;
        QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));
        // Reads only the current month's deadline column, filtered by province, city, tax type,
        // method and year.
        DynamicObject taxCalendar = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity." + monthMap.get(month) + " as date", new QFilter[] {provinceFilter, cityFilter, taxtypeFilter, methodsFilter, yearFilter});
        if (taxCalendar == null) {
            // 根据省份无法查找到对应城市税期或数据无录入，则获取省份税期
            taxCalendar = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity." + monthMap.get(month) + " as date", new QFilter[] {provinceFilter, taxtypeFilter, methodsFilter, yearFilter});
        }
        if (taxCalendar != null) {
            String datestr = taxCalendar.getString("date");
            // The deadline text is split on non-digits, and the first two numbers are taken as
            // month and day. E.g. "3/15" becomes "2024-03-15". A text with fewer than two numbers
            // gives no date.
            String[] split = StringUtil.isBlank(datestr) ? new String[0] : datestr.replaceFirst("^\\D+", "").split("\\D+");
            Date date = null;
            if (split.length > 1) {
                StringBuilder dateStringBuilder = new StringBuilder();
                // The year is always the current year, whatever the calendar row holds.
                dateStringBuilder = dateStringBuilder.append(year)
                        .append('-')
                        .append(String.format("%02d", Integer.parseInt(split[0])))
                        .append('-')
                        .append(String.format("%02d", Integer.parseInt(split[1])));
                date = DateUtils.stringToDate2(dateStringBuilder.toString());
            }
            String period;
            // trunc removes the time of day, so on the deadline day itself after() is false. With
            // a deadline on the 15th, the 15th gives last month and the 16th gives this month. A
            // date that could not be built also gives last month.
            if (null != date && DateUtils.trunc(now).after(date)) {
                // 如果当前日期在期限之后 默认本月
                period = DateUtils.formatMonth(now);
            } else {
                // 否则默认上月
                period = DateUtils.getLastMonthFirstDateStr("yyyy-MM");
            }
            // Caches only when a calendar row was found; otherwise later calls retry the queries.
            getPageCache().put("period_"+org.getPkValue(), period);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0){
            	// Only the first change row is read.
            	DynamicObject newOrg = (DynamicObject)changeData[0].getNewValue();
            	if(null == newOrg) {
            		// A cleared org is put back to the last cached org id.
            		getView().getModel().setValue("org", getPageCache().get("org"));
            		return;
            	}
            	String neworgid = newOrg.getString("id");
            	String appid = getView().getFormShowParameter().getAppId();
    	        // A rejected org is reverted to the previously cached id instead of being kept.
    	        if(OrgCheckUtil.check(this.getView(), neworgid, appid,"zzs")) {
    	        	getView().getModel().setValue("org", getPageCache().get("org"));
    	        }
            }
            // Runs after any revert, so it uses whatever org the model now holds.
            refreshCache();
            refreshView();
        }


    }
    
    /**
     * Calls the client-side "trigger" method of the grid container with an empty map, which asks
     * it to reload.
     */
    private void refreshView(){
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String,Object> dataMap = new HashMap<>();
        proxy.invokeControlMethod("gridcontainerap","trigger",new Object[]{dataMap});
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The grid container can ask for a reload through this custom event key.
        if("refreshFromGridContainer".equals(e.getKey())){
            refreshView();
        }
    }

}
