/*
 * Serves an open API endpoint that returns main production plan workbench detail data for a
 * caller-supplied set of plan dimensions, key indicators and display periods, without needing a
 * saved workbench scheme. queryDetailsByPlanPeriod runs a fixed sequence: permission checks, input
 * validation, conversion of request models into planscheme models, then resolution of the
 * organization, the MPS plan scheme and that scheme's latest finished calculation log, and finally
 * a call into WorkBenchDetailServiceImpl. The service receives a per-indicator filter provider
 * built from the scheme id, the log number and optional material ids. It returns a map that
 * buildQueryResult reshapes into columns, keyed rows and periods. Every failure is reported as a
 * CustomApiResult with a msplan.3000xx code rather than thrown.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.common.planscheme.model.DsConfig;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanDimension;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.KeyIndicatorParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.PlanDimensionParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.PlanPeriodParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.WorkBenchDetailQueryParam;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.WorkBenchDetailQueryResult;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.WorkBenchDetailQueryResult.ColumnInfo;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.WorkBenchDetailQueryResult.PlanPeriodResult;
import kd.mpscmm.msplan.mservice.service.planworkbench.WorkBenchDetailServiceImpl;

/**
 * 主生产计划工作台查询接口
 * 
 * 【方案选择策略】
 * - 根据组织与方案编码定位MPS计划方案（mps_planprogram）
 * - 确定此方案正常结束的最后一次运算记录
 * - 查询指定关键数据的mrp_planorder（计划订单）/mps_calcdetail（按品种结果表）
 */
@ApiController(desc = "主生产计划工作台查询接口", value = "msplan")
public class WorkBenchDetailQueryOpenApiService implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final Log logger = LogFactory.getLog(WorkBenchDetailQueryOpenApiService.class);
	
	/**
	 * Shared by request parsing (plan date, period start and end) and response formatting, so
	 * dates go in and come out in the same pattern.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	
	/** 工作台表单ID */
	private static final String FORM_MPS_PLANWORKBENCH = "mps_planworkbench";
	
	/** 查询权限项编码 */
	private static final String PERM_ITEM_QUERY = "QXX0001";
	
	/** 所属应用编码 */
	private static final String APP_NUMBER_MPS = "mps";
	
	/** 关键数据实体 */
	private static final String ENTITY_KEY_INDICATOR = "msplan_keyindicator";
	
	/** 关键数据源头配置实体 */
	private static final String ENTITY_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
	
	/** MPS计划方案实体 */
	private static final String ENTITY_MPS_SCHEME = "mps_planprogram";
	
	/** 计划测算日志实体 */
	private static final String ENTITY_CACULATE_LOG = "mps_plancaculate_log";
	
	/** MPS计划方案编码 */
	private static final String MPS_SCHEME_NUMBER = "901";
	
	/** 默认组织ID（未指定或未找到组织时使用） */
	private static final Long MPS_SCHEME_ORG_ID = 100000L;
	
	/** 计划测算状态-完成 */
	private static final String CALC_STATUS_FINISH = "A";
	
	/** 按品种结果表 */
	private static final String MPS_CALC_DETAIL = "mps_calcdetail";

	/** 计划订单 */
	private static final String MRP_PLANORDER = "mrp_planorder";
	
	/**
	 * 按计划展示期查询计划工作台数据（不依赖计划工作台方案）
	 * 
	 * @param param 查询参数（计划维度列表、关键数据列表、计划展示期列表、计划日期）
	 * @return 查询结果（列定义 + 数据行 + 计划展示期）
	 */
	@ApiPostMapping(value = "queryDetailsByPlanPeriod", desc = "查询计划工作台数据（不依赖计划工作台方案）")
	public CustomApiResult<WorkBenchDetailQueryResult> queryDetailsByPlanPeriod(
			@ApiParam("查询参数") WorkBenchDetailQueryParam param)
	{
		// Any exception in the steps below ends in a fail result. ParseException is caught first
		// because it is an Exception subclass; it gets the parameter-error code 300001 with a
		// format hint, while everything else maps to 300099 with the exception message.
		try
		{
			// 0. 权限校验
			if (!checkQueryPermission())
			{
				// This first gate uses the organization of the request context and runs before the
				// body is even validated. The same check repeats at the resolved organization
				// further down, so a caller needs the query permission in both.
				return CustomApiResult.fail("msplan.300000",
						ResManager.loadKDString("没有主生产计划工作台的查询权限，请联系管理员授权。",
								"WorkBenchDetailQueryOpenApiService_17", "mpscmm-msplan-webapi"));
			}
			
			// 1. 参数校验
			String validateMsg = validateParam(param);
			// A non-null message means validation failed, and it is returned as is under 300001.
			if (validateMsg != null)
			{
				return CustomApiResult.fail("msplan.300001", validateMsg);
			}
			
			// 2. 转换和校验参数
			List<PlanDimension> planDimensions = convertToPlanDimensions(param.getPlanDimensions());
			// Dimensions need no lookup, but key indicators are resolved against the database. The
			// result is null when any number is unknown, and that case is reported as a parameter
			// error.
			List<Keyindicator> keyIndicators = queryKeyIndicatorsByNumbers(param.getKeyIndicators());
			if (keyIndicators == null)
			{
				return CustomApiResult.fail("msplan.300001",
						ResManager.loadKDString("关键数据编码在系统中未找到，请检查编码是否正确。",
								"WorkBenchDetailQueryOpenApiService_14", "mpscmm-msplan-webapi"));
			}
			// Period dates and the plan date are parsed here, so a badly formed date throws
			// ParseException and jumps to the first catch, skipping the scheme lookups.
			List<PlanPeriod> planPeriods = convertToPlanPeriods(param.getPlanPeriods());
			Date planDate = parseDate(param.getPlanDate());
			
			// 3. 查询MPS计划方案（根据orgId/orgNumber+mpsSchemeNumber）
			Long orgId = resolveOrgId(param.getOrgId(), param.getOrgNumber());
			// resolveOrgId never returns null, because it falls back to MPS_SCHEME_ORG_ID, so
			// unboxing into the long parameter cannot fail. The check runs against the
			// organization the scheme will actually be read from.
			if (!checkQueryPermission(orgId))
			{
				return CustomApiResult.fail("msplan.300000",
						ResManager.loadKDString("没有主生产计划工作台的查询权限，请联系管理员授权。",
								"WorkBenchDetailQueryOpenApiService_17", "mpscmm-msplan-webapi"));
			}
			// Null, empty or whitespace-only scheme numbers fall back to MPS_SCHEME_NUMBER;
			// otherwise the trimmed value is used, e.g. " abc " becomes "abc".
			String mpsSchemeNumber = (param.getMpsSchemeNumber() == null || param.getMpsSchemeNumber().trim().isEmpty())
					? MPS_SCHEME_NUMBER
					: param.getMpsSchemeNumber().trim();
			// The lookup matches number and creating organization together, so the same number
			// under another organization is not found and yields 300003.
			Long mpsSchemeId = queryMpsSchemeId(orgId, mpsSchemeNumber);
			if (mpsSchemeId == null)
			{
				// The message carries the scheme number actually used, after defaulting and
				// trimming.
				return CustomApiResult.fail("msplan.300003",
						String.format(ResManager.loadKDString("未找到编码为%s的MPS计划方案，请检查方案编码与组织是否正确。",
										"WorkBenchDetailQueryOpenApiService_15", "mpscmm-msplan-webapi"),
								mpsSchemeNumber));
			}
			
			// 4. 查询当前MPS方案最后一次正常结束的运算记录的单据编号
			String latestCalcLogNumber = queryLatestMpsCalcLogNumber(mpsSchemeId);
			// A scheme that exists but has no finished calculation is refused with 300004 rather
			// than answered with empty data.
			if (latestCalcLogNumber == null)
			{
				return CustomApiResult.fail("msplan.300004",
						String.format(ResManager.loadKDString("未找到MPS计划方案%s正常结束的运算记录，请先完成MPS运算后再查询。",
										"WorkBenchDetailQueryOpenApiService_16", "mpscmm-msplan-webapi"),
								mpsSchemeNumber));
			}
			
			// 5. 构造查询过滤条件提供者（按关键数据的源头单据生成过滤条件）
			// mrp_planorder主要条件：planprogram、planoperatenum、material
			// mps_calcdetail主要条件：mrpplan、caculatelog、entryentity.material
			Function<Keyindicator, QFilter> filterProvider = ki -> 
					buildQueryFilter(ki, mpsSchemeId, latestCalcLogNumber, param.getMaterialIds());
			
			// 6. 调用Service层
			WorkBenchDetailServiceImpl service = new WorkBenchDetailServiceImpl();
			// The filter provider captures mpsSchemeId and latestCalcLogNumber, both proven
			// non-null above. Every filter it builds for a supported source bill therefore starts
			// with the scheme condition and includes the log number.
			@SuppressWarnings("unchecked")
			Map<String, Object> result = service.getDetailsByPlanPeriod(planDimensions, keyIndicators, planPeriods,
					planDate, filterProvider);
			
			// 7. 构建返回结果
			boolean success = (Boolean) result.get("success");
			// Reads the service map's success flag. If the key is missing, the unboxing throws and
			// the generic handler answers 300099; an explicit false passes the service's message
			// through under 300002.
			if (!success)
			{
				String message = (String) result.get("message");
				return CustomApiResult.fail("msplan.300002", message);
			}
			
			// Only reached on success, where the map is read for columns, values and planPeriods
			// by buildQueryResult.
			WorkBenchDetailQueryResult queryResult = buildQueryResult(result);
			return CustomApiResult.success(queryResult);
			
		}
		catch (ParseException e)
		{
			logger.error("queryDetailsByPlanPeriod date parse error", e);
			return CustomApiResult.fail("msplan.300001",
					ResManager.loadKDString("日期格式错误，请使用yyyy-MM-dd格式。",
							"WorkBenchDetailQueryOpenApiService_0", "mpscmm-msplan-webapi"));
		}
		catch (Exception e)
		{
			logger.error("queryDetailsByPlanPeriod exception", e);
			return CustomApiResult.fail("msplan.300099",
					String.format(
							ResManager.loadKDString("系统异常：%s", "WorkBenchDetailQueryOpenApiService_1",
									"mpscmm-msplan-webapi"),
							e.getMessage()));
		}
	}
	
	/**
	 * 权限校验：主生产计划工作台查询权限
	 * @return true=有权限，false=无权限
	 */
	private boolean checkQueryPermission()
	{
		// Depends on the organization carried by the current request context.
		return checkQueryPermission(RequestContext.get().getOrgId());
	}
	
	/**
	 * 权限校验：指定组织下的主生产计划工作台查询权限
	 * @param orgId 组织ID
	 * @return true=有权限，false=无权限
	 */
	private boolean checkQueryPermission(long orgId)
	{
		RequestContext rc = RequestContext.get();
		long userId = rc.getCurrUserId();
		
		// A missing app or permission item denies access instead of throwing. Both are logged at
		// warn level, so a misconfigured environment shows up in the log.
		AppInfo appInfo = AppMetadataCache.getAppInfo(APP_NUMBER_MPS);
		if (appInfo == null)
		{
			logger.warn("checkQueryPermission: app [{}] not found, deny access", APP_NUMBER_MPS);
			return false;
		}
		
		String appId = appInfo.getId();
		// getPermItemId returns an empty string, not null, when the item is absent, so the isEmpty
		// test is the one that catches that case.
		String permItemId = getPermItemId(PERM_ITEM_QUERY);
		if (permItemId == null || permItemId.isEmpty())
		{
			logger.warn("checkQueryPermission: perm item [{}] not found, deny access", PERM_ITEM_QUERY);
			return false;
		}
		
		// Only a return value of 1 counts as granted; any other value from the permission helper
		// denies.
		int result = PermissionServiceHelper.checkPermission(userId, orgId, appId, FORM_MPS_PLANWORKBENCH, permItemId);
		return result == 1;
	}

	
	/**
	 * 根据权限项编码查询权限项ID
	 */
	private String getPermItemId(String permItemNumber)
	{
		// Loads the perm_permitem whose number matches. The id is read as a string because
		// checkPermission takes the item id as a String.
		DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id,number",
				new QFilter("number", QCP.equals, permItemNumber).toArray());
		return permItem != null ? permItem.getString("id") : "";
	}
	
	/**
	 * 参数校验
	 * 
	 * @param param 入参
	 * @return 错误信息，null表示校验通过
	 */
	private String validateParam(WorkBenchDetailQueryParam param)
	{
		// Returns the first problem found, in this order: missing body, empty dimension list,
		// empty indicator list, empty period list, blank plan date, then the per-item checks.
		// Later problems are not reported until earlier ones are fixed.
		if (param == null)
		{
			return ResManager.loadKDString("请输入查询参数。", "WorkBenchDetailQueryOpenApiService_2",
					"mpscmm-msplan-webapi");
		}
		
		// planDimensions 必填
		if (param.getPlanDimensions() == null || param.getPlanDimensions().isEmpty())
		{
			return ResManager.loadKDString("计划维度列表不能为空。", "WorkBenchDetailQueryOpenApiService_3",
					"mpscmm-msplan-webapi");
		}
		
		// keyIndicators 必填
		if (param.getKeyIndicators() == null || param.getKeyIndicators().isEmpty())
		{
			return ResManager.loadKDString("关键数据列表不能为空。", "WorkBenchDetailQueryOpenApiService_4",
					"mpscmm-msplan-webapi");
		}
		
		// planPeriods 必填
		if (param.getPlanPeriods() == null || param.getPlanPeriods().isEmpty())
		{
			return ResManager.loadKDString("计划展示期列表不能为空。", "WorkBenchDetailQueryOpenApiService_5",
					"mpscmm-msplan-webapi");
		}
		
		// planDate 必填
		if (param.getPlanDate() == null || param.getPlanDate().trim().isEmpty())
		{
			return ResManager.loadKDString("计划日期不能为空。", "WorkBenchDetailQueryOpenApiService_6",
					"mpscmm-msplan-webapi");
		}
		
		// planDimensions 每项 number 非空
		for (int i = 0; i < param.getPlanDimensions().size(); i++)
		{
			// Positions in messages are 1-based, e.g. the third dimension with a blank number is
			// reported as item 3. Whitespace-only numbers count as blank because of the trim.
			PlanDimensionParam dim = param.getPlanDimensions().get(i);
			if (dim.getNumber() == null || dim.getNumber().trim().isEmpty())
			{
				return String.format(ResManager.loadKDString("第%d个计划维度的number不能为空。",
						"WorkBenchDetailQueryOpenApiService_10", "mpscmm-msplan-webapi"), i + 1);
			}
		}
		
		// keyIndicators 每项 number 非空
		for (int i = 0; i < param.getKeyIndicators().size(); i++)
		{
			KeyIndicatorParam ki = param.getKeyIndicators().get(i);
			if (ki.getNumber() == null || ki.getNumber().trim().isEmpty())
			{
				return String.format(ResManager.loadKDString("第%d个关键数据的number不能为空。",
						"WorkBenchDetailQueryOpenApiService_8", "mpscmm-msplan-webapi"), i + 1);
			}
		}
		
		// planPeriods 每项 name/startDate/endDate 非空
		for (int i = 0; i < param.getPlanPeriods().size(); i++)
		{
			// Only presence is checked here. The date text of startDate and endDate is not
			// validated until convertToPlanPeriods parses it, and periodType, showType and
			// complete stay optional.
			PlanPeriodParam p = param.getPlanPeriods().get(i);
			if (p.getName() == null || p.getName().trim().isEmpty())
			{
				return String.format(ResManager.loadKDString("第%d个计划展示期的name不能为空。",
						"WorkBenchDetailQueryOpenApiService_11", "mpscmm-msplan-webapi"), i + 1);
			}
			if (p.getStartDate() == null || p.getStartDate().trim().isEmpty())
			{
				return String.format(ResManager.loadKDString("第%d个计划展示期的startDate不能为空。",
						"WorkBenchDetailQueryOpenApiService_12", "mpscmm-msplan-webapi"), i + 1);
			}
			if (p.getEndDate() == null || p.getEndDate().trim().isEmpty())
			{
				return String.format(ResManager.loadKDString("第%d个计划展示期的endDate不能为空。",
						"WorkBenchDetailQueryOpenApiService_13", "mpscmm-msplan-webapi"), i + 1);
			}
		}
		
		// null is the success signal the caller tests for.
		return null;
	}
	
	/**
	 * 根据关键数据编码列表查询关键数据实体，并补充数据源配置信息
	 * 
	 * @param params 关键数据参数列表
	 * @return 关键数据实体列表（含id），失败返回null
	 */
	private List<Keyindicator> queryKeyIndicatorsByNumbers(List<KeyIndicatorParam> params)
	{
		// 1. 一次性准备所有关键数据编码，使用in过滤器过滤
		String[] numbers = new String[params.size()];
		// Numbers are trimmed so the in-filter and the later map lookups use the same text.
		// Duplicates stay in the array and therefore produce repeated entries in the result.
		for (int i = 0; i < params.size(); i++)
		{
			numbers[i] = params.get(i).getNumber().trim();
		}
		
		// One query covers all numbers instead of one query per number. The load order is not
		// relied upon, because the map below restores the request order.
		QFilter numberFilter = new QFilter("number", QCP.in, numbers);
		
		// 2. 一次性查出符合条件的关键数据结果
		DynamicObject[] kiObjects = BusinessDataServiceHelper.load(ENTITY_KEY_INDICATOR,
				"id,number,name,type,editable,formula,aggtype,defaultunit,unittype", new QFilter[] { numberFilter });
		
		// 3. 将kiObjects的number全部写入map
		Map<String, DynamicObject> numberToObj = new LinkedHashMap<>(kiObjects.length);
		// If two loaded records shared a number, the later one would overwrite the earlier in this
		// map.
		for (DynamicObject obj : kiObjects)
		{
			numberToObj.put(obj.getString("number"), obj);
		}
		
		// 4. 检查未找到的编码
		List<String> notFoundNumbers = new ArrayList<>();
		// Any missing number fails the whole call. For example, a request for [K1, K2] where only
		// K1 is stored gives notFoundNumbers [K2] and a null result, even though K1 was found.
		for (String number : numbers)
		{
			if (!numberToObj.containsKey(number))
			{
				notFoundNumbers.add(number);
			}
		}
		if (!notFoundNumbers.isEmpty())
		{
			logger.error("Key indicator numbers not found in system: {}", notFoundNumbers);
			return null;
		}
		
		// 5. 按params中的顺序从map取数，转换为Keyindicator结果
		List<Keyindicator> result = new ArrayList<>(params.size());
		// Built in request order, so the service sees indicators in the sequence the caller listed
		// them.
		for (String number : numbers)
		{
			DynamicObject obj = numberToObj.get(number);
			
			Keyindicator ki = new Keyindicator();
			ki.setId(obj.getLong("id"));
			ki.setNumber(obj.getString("number"));
			ki.setName(obj.getString("name"));
			ki.setType(obj.getString("type"));
			ki.setEditable(obj.getBoolean("editable"));
			ki.setFormula(obj.getString("formula"));
			ki.setAggtype(obj.getString("aggtype"));
			// defaultunit is a reference, and only its id is kept; a missing unit becomes null.
			DynamicObject defaultUnitObj = obj.getDynamicObject("defaultunit");
			ki.setDefaultunit(defaultUnitObj != null ? defaultUnitObj.getLong("id") : null);
			ki.setUnittype(obj.getString("unittype"));
			
			// 查询关键数据对应的数据源配置信息
			List<DsConfig> dsConfigs = queryResourceDataConfigs(ki.getId());
			// Each indicator triggers its own data-source query, so n indicators cost n extra
			// queries. A null list means the indicator has no source bill, and buildQueryFilter
			// then returns null for it.
			ki.setDsConfigs(dsConfigs);
			
			result.add(ki);
		}
		
		return result;
	}
	
	/**
	 * 根据关键数据ID查询数据源配置（mrp_resource_dataconfig）
	 * 
	 * @param keyIndicatorId 关键数据ID
	 * @return 源头单据配置列表，无配置返回null
	 */
	private List<DsConfig> queryResourceDataConfigs(Long keyIndicatorId)
	{
		// cgnumber 按关键数据内码过滤
		QFilter cgnumberFilter = new QFilter("cgnumber", QCP.equals, keyIndicatorId);
		// Sorting by config number makes the first config stable across calls; that is the one
		// resolveSrcbill picks.
		DynamicObjectCollection resourceDataconfigs = QueryServiceHelper.query(ENTITY_RESOURCE_DATACONFIG,
				"id,number,name,billfieldtransfer.srcbill.number", new QFilter[] { cgnumberFilter }, "number");
		List<DsConfig> dsConfigs = new ArrayList<>(4);
		if (resourceDataconfigs != null)
		{
			for (DynamicObject config : resourceDataconfigs)
			{
				DsConfig dsConfig = new DsConfig();
				dsConfig.setId(config.getLong("id"));
				dsConfig.setSrcbill(config.getString("billfieldtransfer.srcbill.number"));
				dsConfigs.add(dsConfig);
			}
		}
		// An empty list is normalized to null; resolveSrcbill guards against both.
		return dsConfigs.isEmpty() ? null : dsConfigs;
	}
	
	/**
	 * 解析组织ID
	 * 优先使用orgId，其次根据orgNumber查询bos_org，最后回退到MPS_SCHEME_ORG_ID
	 * 
	 * @param orgId 组织ID
	 * @param orgNumber 组织编码
	 * @return 组织ID
	 */
	private Long resolveOrgId(Long orgId, String orgNumber)
	{
		// Tried in order: a positive orgId that exists in bos_org, then a non-blank orgNumber,
		// then the default. For example, orgId 0 with a blank orgNumber skips both queries and
		// returns MPS_SCHEME_ORG_ID. An orgId absent from bos_org falls through to orgNumber
		// instead of failing.
		if (orgId != null && orgId > 0)
		{
			// 校验orgId是否有效
			QFilter idFilter = new QFilter("id", QCP.equals, orgId);
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", idFilter.toArray());
			if (org != null)
			{
				return orgId;
			}
			logger.warn("orgId {} not found in bos_org, fallback to orgNumber", orgId);
		}
		if (orgNumber != null && !orgNumber.trim().isEmpty())
		{
			QFilter numberFilter = new QFilter("number", QCP.equals, orgNumber.trim());
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", numberFilter.toArray());
			if (org != null)
			{
				return org.getLong("id");
			}
			logger.warn("orgNumber {} not found in bos_org, fallback to root org", orgNumber);
		}
		// The fallback is invisible to the caller and appears only in the log. The later scheme
		// lookup under this organization may then fail with 300003.
		return MPS_SCHEME_ORG_ID;
	}
	
	/**
	 * 查询MPS计划方案ID（按方案编码与创建组织）
	 * 
	 * @param orgId 组织ID
	 * @param schemeNumber MPS方案编码
	 * @return MPS计划方案ID，未找到返回null
	 */
	private Long queryMpsSchemeId(Long orgId, String schemeNumber)
	{
		// Both filters must match, and queryOne yields a single row.
		QFilter numberFilter = new QFilter("number", QCP.equals, schemeNumber);
		QFilter orgFilter = new QFilter("createorg", QCP.equals, orgId);
		DynamicObject scheme = QueryServiceHelper.queryOne(ENTITY_MPS_SCHEME, "id",
				new QFilter[] { numberFilter, orgFilter });
		return scheme != null ? scheme.getLong("id") : null;
	}
	
	/**
	 * 查询MPS方案最后一次正常结束的运算记录单据编号
	 * mps_plancaculate_log 按开始测算时间降序，取第一条 calculatestatus=A（完成）
	 * 
	 * @param mpsSchemeId MPS计划方案ID
	 * @return 业务编号，未找到返回null
	 */
	private String queryLatestMpsCalcLogNumber(Long mpsSchemeId)
	{
		QFilter schemeFilter = new QFilter("plangram", QCP.equals, mpsSchemeId);
		QFilter statusFilter = new QFilter("calculatestatus", QCP.equals, CALC_STATUS_FINISH);
		// Sorting by startdate descending with a limit of 1 returns only the most recently started
		// finished run. The try-with-resources closes the DataSet on every exit, including the
		// early return.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_CACULATE_LOG, "number",
				new QFilter[] { schemeFilter, statusFilter }, "startdate desc", 1))
		{
			if (ds.hasNext())
			{
				Row row = ds.next();
				Object number = row.get("number");
				// A matching row with a null number also yields null. The caller treats that the
				// same as no finished run, though without this method's warning.
				return number != null ? number.toString() : null;
			}
		}
		logger.warn("No finished MPS calc log found for scheme id {}", mpsSchemeId);
		return null;
	}
	
	/**
	 * 根据关键数据源头实体构建查询过滤条件
	 * 
	 * @param keyIndicator 关键数据
	 * @param mpsSchemeId MPS计划方案ID
	 * @param calcLogNumber 运算记录编号
	 * @param materialIds 物料ID列表
	 * @return 查询过滤条件，源头实体不支持时返回null
	 */
	private QFilter buildQueryFilter(Keyindicator keyIndicator, Long mpsSchemeId, String calcLogNumber,
			List<Long> materialIds)
	{
		// Only the first configured source bill decides the filter. An indicator with no config,
		// or with any other source entity, gets null.
		String srcbill = resolveSrcbill(keyIndicator);
		if (MRP_PLANORDER.equals(srcbill))
		{
			return buildPlanOrderFilter(mpsSchemeId, calcLogNumber, materialIds);
		}
		if (MPS_CALC_DETAIL.equals(srcbill))
		{
			return buildCalcDetailFilter(mpsSchemeId, calcLogNumber, materialIds);
		}
		return null;
	}
	
	/**
	 * 构建计划订单(mrp_planorder)查询过滤条件：planprogram + planoperatenum + material
	 */
	private QFilter buildPlanOrderFilter(Long mpsSchemeId, String calcLogNumber, List<Long> materialIds)
	{
		// The filter is built step by step, so each absent part is left out, and if all three are
		// absent the result is null. From queryDetailsByPlanPeriod the scheme id and log number
		// are always present. For example, scheme 5, log "L1" and materials [7, 8] give
		// planprogram = 5 and planoperatenum = "L1" and material in (7, 8).
		QFilter filter = null;
		if (mpsSchemeId != null)
		{
			filter = new QFilter("planprogram", QCP.equals, mpsSchemeId);
		}
		if (calcLogNumber != null)
		{
			if (filter != null)
			{
				filter = filter.and(new QFilter("planoperatenum", QCP.equals, calcLogNumber));
			}
			else
			{
				filter = new QFilter("planoperatenum", QCP.equals, calcLogNumber);
			}
		}
		// A null or empty material list adds no material condition, so every material of the run
		// is included.
		if (materialIds != null && !materialIds.isEmpty())
		{
			if (filter != null)
			{
				filter = filter.and(new QFilter("material", QCP.in, materialIds));
			}
			else
			{
				filter = new QFilter("material", QCP.in, materialIds);
			}
		}
		return filter;
	}
	
	/**
	 * 构建按品种结果表(mps_calcdetail)查询过滤条件：mrpplan + caculatelog + entryentity.material
	 */
	private QFilter buildCalcDetailFilter(Long mpsSchemeId, String calcLogNumber, List<Long> materialIds)
	{
		// Same shape as buildPlanOrderFilter but on mps_calcdetail fields. The material condition
		// targets entryentity.material, a field on the entry rows.
		QFilter filter = null;
		if (mpsSchemeId != null)
		{
			filter = new QFilter("mrpplan", QCP.equals, mpsSchemeId);
		}
		if (calcLogNumber != null)
		{
			if (filter != null)
			{
				filter = filter.and(new QFilter("caculatelog", QCP.equals, calcLogNumber));
			}
			else
			{
				filter = new QFilter("caculatelog", QCP.equals, calcLogNumber);
			}
		}
		if (materialIds != null && !materialIds.isEmpty())
		{
			if (filter != null)
			{
				filter = filter.and(new QFilter("entryentity.material", QCP.in, materialIds));
			}
			else
			{
				filter = new QFilter("entryentity.material", QCP.in, materialIds);
			}
		}
		return filter;
	}
	
	/**
	 * 解析关键数据的源头单据编码
	 * 
	 * @param keyIndicator 关键数据
	 * @return 源头单据编码（如 mrp_planorder、mps_calcdetail），无配置返回null
	 */
	private String resolveSrcbill(Keyindicator keyIndicator)
	{
		List<DsConfig> dsConfigs = keyIndicator.getDsConfigs();
		if (dsConfigs == null || dsConfigs.isEmpty())
		{
			return null;
		}
		// Only index 0 is used; further configs of the same indicator are ignored here.
		return dsConfigs.get(0).getSrcbill();
	}
	
	/**
	 * 将接口入参中的计划维度列表转为 Service 层的实体列表
	 * 
	 * @param params 入参
	 * @return 计划维度列表
	 */
	private List<PlanDimension> convertToPlanDimensions(List<PlanDimensionParam> params)
	{
		List<PlanDimension> result = new ArrayList<>(params.size());
		for (PlanDimensionParam p : params)
		{
			PlanDimension dim = new PlanDimension();
			dim.setNumber(p.getNumber());
			dim.setName(p.getName());
			// A missing display property defaults to "number" here, whereas
			// enrichBaseDataDisplayValue defaults a blank one to "name".
			dim.setDimDisplayProp(p.getDimDisplayProp() != null ? p.getDimDisplayProp() : "number");
			result.add(dim);
		}
		return result;
	}
	
	/**
	 * 将接口入参中的计划展示期列表转为 PlanPeriod 实体，解析 startDate/endDate
	 * 
	 * @param params 入参
	 * @return 计划展示期列表
	 * @throws ParseException 日期解析失败
	 */
	private List<PlanPeriod> convertToPlanPeriods(List<PlanPeriodParam> params) throws ParseException
	{
		// A new SimpleDateFormat is created per call because that class is not thread-safe;
		// parseDate and buildQueryResult do the same.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		List<PlanPeriod> result = new ArrayList<>(params.size());
		for (PlanPeriodParam p : params)
		{
			// Any unparsable start or end date aborts the whole conversion with ParseException.
			Date startDate = sdf.parse(p.getStartDate());
			Date endDate = sdf.parse(p.getEndDate());
			// periodType is passed straight through and may be null. showType and complete are set
			// only when supplied, so otherwise PlanPeriod keeps its own values.
			PlanPeriod period = new PlanPeriod(p.getName(), startDate, endDate, p.getPeriodType());
			if (p.getShowType() != null)
			{
				period.setShowType(p.getShowType());
			}
			if (p.getComplete() != null)
			{
				period.setComplete(p.getComplete());
			}
			result.add(period);
		}
		return result;
	}
	
	/**
	 * 解析日期字符串
	 * 
	 * @param dateStr 日期字符串（yyyy-MM-dd）
	 * @return 解析后的Date
	 */
	private Date parseDate(String dateStr) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		// The input is trimmed before parsing; validateParam has already ensured it is not blank.
		return sdf.parse(dateStr.trim());
	}
	
	/**
	 * 将 Service 层返回的结果转为接口返回对象
	 * 
	 * @param serviceResult Service 返回的 Map（columns/values/planPeriods）
	 * @return 查询结果（列定义 + 数据行 + 计划展示期）
	 */
	@SuppressWarnings("unchecked")
	private WorkBenchDetailQueryResult buildQueryResult(Map<String, Object> serviceResult)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		
		// 1. 列定义
		List<Map<String, Object>> rawColumns = (List<Map<String, Object>>) serviceResult.get("columns");
		// Column order defines which value position in each row belongs to which field. A map
		// without a columns entry would throw here and surface as 300099.
		List<ColumnInfo> columns = new ArrayList<>(rawColumns.size());
		for (Map<String, Object> rawCol : rawColumns)
		{
			ColumnInfo col = new ColumnInfo();
			col.setFieldKey(toStringValue(rawCol.get("fieldKey")));
			col.setFieldName(toStringValue(rawCol.get("fieldName")));
			col.setFieldType(toStringValue(rawCol.get("fieldType")));
			col.setColType(toStringValue(rawCol.get("colType")));
			col.setEntityKey(toStringValue(rawCol.get("entityKey")));
			col.setDimDisplayProp(toStringValue(rawCol.get("dimDisplayProp")));
			// Period boundaries and completeness are copied only when they have the expected type;
			// otherwise they stay unset on the column.
			Object periodStart = rawCol.get("periodStart");
			if (periodStart instanceof Date)
			{
				col.setPeriodStart(sdf.format((Date) periodStart));
			}
			Object periodEnd = rawCol.get("periodEnd");
			if (periodEnd instanceof Date)
			{
				col.setPeriodEnd(sdf.format((Date) periodEnd));
			}
			col.setShowType(toStringValue(rawCol.get("showType")));
			col.setPeriodType(toStringValue(rawCol.get("periodType")));
			Object periodComplete = rawCol.get("periodComplete");
			if (periodComplete instanceof Boolean)
			{
				col.setPeriodComplete((Boolean) periodComplete);
			}
			columns.add(col);
		}
		
		// 2. 数据行（将service层的object[][]格式转换为对外暴露的map列表）
		Object[][] values = (Object[][]) serviceResult.get("values");
		List<Map<String, Object>> rows = new ArrayList<>(values != null ? values.length : 0);
		if (values != null)
		{
			for (Object[] row : values)
			{
				Map<String, Object> rowMap = new LinkedHashMap<>(rawColumns.size());
				// Values are matched to columns by index, and the loop stops at the shorter of the
				// two. For example, 4 columns and a 3-value row give a map with only the first
				// three field keys.
				for (int i = 0; i < rawColumns.size() && i < row.length; i++)
				{
					String fieldKey = toStringValue(rawColumns.get(i).get("fieldKey"));
					Object value = row[i];
					// Long 值转为字符串返回，避免序列化为 JSON 后丢失精度
					if (value instanceof Long)
					{
						// Because ids become strings here, enrichBaseDataDisplayValue has to parse
						// them back with parseLongId and look them up by their string form.
						rowMap.put(fieldKey, String.valueOf(value));
					}
					else
					{
						rowMap.put(fieldKey, value);
					}
				}
				rows.add(rowMap);
			}
		}
		
		// 3. 基础数据列回填_dimDisplayValue（按 dimDisplayProp 查实体名称等属性值）
		enrichBaseDataDisplayValue(columns, rows);
		
		// 4. 计划展示期
		List<PlanPeriod> resultPeriods = (List<PlanPeriod>) serviceResult.get("planPeriods");
		// Periods are taken from the service map, not from the request, and their dates are
		// formatted with the same pattern.
		List<PlanPeriodResult> planPeriodResults = new ArrayList<>(resultPeriods != null ? resultPeriods.size() : 0);
		if (resultPeriods != null)
		{
			for (PlanPeriod p : resultPeriods)
			{
				PlanPeriodResult pr = new PlanPeriodResult();
				pr.setId(p.getId());
				pr.setName(p.getName());
				pr.setStartDate(sdf.format(p.getStartDate()));
				pr.setEndDate(sdf.format(p.getEndDate()));
				pr.setPeriodType(p.getPeriodType());
				pr.setShowType(p.getShowType());
				pr.setComplete(p.isComplete());
				planPeriodResults.add(pr);
			}
		}
		
		return new WorkBenchDetailQueryResult(columns, rows, planPeriodResults);
	}
	
	/**
	 * 对 fieldType=basedata 的列，根据 entityKey + dimDisplayProp 查实体，将显示值写入行数据的 fieldKey_dimDisplayValue
	 * row 中存放的为实体内码（fieldKey 列值），需转 String 作为 Map 的 key 查询
	 */
	private void enrichBaseDataDisplayValue(List<ColumnInfo> columns, List<Map<String, Object>> rows)
	{
		// With no columns or no rows, the method returns early, and rows get no _dimDisplayValue
		// keys.
		if (columns == null || columns.isEmpty() || rows == null || rows.isEmpty())
		{
			return;
		}
		// 1. 收集需要查询的列：fieldType=basedata 且 entityKey 非空 且 fieldKey 非空
		List<ColumnInfo> baseDataColumns = new ArrayList<>();
		for (ColumnInfo col : columns)
		{
			// A column qualifies only with fieldType basedata, a non-blank entityKey and a
			// non-null fieldKey; other columns are left untouched.
			if ("basedata".equals(col.getFieldType()) && col.getEntityKey() != null
					&& !col.getEntityKey().trim().isEmpty() && col.getFieldKey() != null)
			{
				baseDataColumns.add(col);
			}
		}
		if (baseDataColumns.isEmpty())
		{
			return;
		}
		// 2. 先聚合出每个entityKey需要查询的prop集合和ids集合，再逐实体查询一次
		Map<String, Set<String>> entityProps = new HashMap<>();
		Map<String, Set<Long>> entityIds = new HashMap<>();
		// Columns sharing an entityKey are merged. For example, two columns on the same entity
		// with display props number and name produce one query selecting id plus both props, over
		// the union of ids from both columns.
		for (ColumnInfo col : baseDataColumns)
		{
			String entityKey = col.getEntityKey();
			String displayProp = col.getDimDisplayProp();
			if (displayProp == null || displayProp.trim().isEmpty())
			{
				displayProp = "name";
			}
			entityProps.computeIfAbsent(entityKey, k -> new HashSet<>()).add(displayProp);
			Set<Long> ids = entityIds.computeIfAbsent(entityKey, k -> new HashSet<>());
			for (Map<String, Object> row : rows)
			{
				// parseLongId accepts both the stringified Long ids and plain numbers, and drops
				// blanks and non-numeric text.
				Long id = parseLongId(row.get(col.getFieldKey()));
				if (id != null)
				{
					ids.add(id);
				}
			}
		}
		// 3. 逐实体一次性查询所有需要的属性值
		Map<String, Map<Object, Map<String, Object>>> entityIdValueMap = new HashMap<>(entityProps.size());
		for (Map.Entry<String, Set<String>> entry : entityProps.entrySet())
		{
			String entityKey = entry.getKey();
			Set<String> props = entry.getValue();
			Set<Long> ids = entityIds.get(entityKey);
			// An entity with no usable ids is skipped and gets no entry in entityIdValueMap, so
			// its columns fall back to "".
			if (ids == null || ids.isEmpty())
			{
				continue;
			}
			StringBuilder selectFields = new StringBuilder("id");
			for (String prop : props)
			{
				selectFields.append(',').append(prop);
			}
			Map<Object, Map<String, Object>> idValueMap = new HashMap<>(ids.size());
			// A failed query is logged and leaves an empty map for that entity. The response still
			// succeeds, with "" display values instead of an error.
			try
			{
				QFilter idFilter = new QFilter("id", QCP.in, ids);
				DynamicObjectCollection dataCol = QueryServiceHelper.query(entityKey, selectFields.toString(),
						new QFilter[] { idFilter });
				if (dataCol != null)
				{
					for (DynamicObject obj : dataCol)
					{
						Map<String, Object> propValues = new HashMap<>(props.size());
						for (String prop : props)
						{
							propValues.put(prop, obj.get(prop));
						}
						// Keyed by the id's string form to match the stringified row values used
						// in the lookup below.
						idValueMap.put(obj.getString("id"), propValues);
					}
				}
			}
			catch (Exception e)
			{
				logger.warn("enrichBaseDataDisplayValue query entity {} failed: {}", entityKey, e.getMessage());
			}
			entityIdValueMap.put(entityKey, idValueMap);
		}
		// 4. 一次性填充
		for (ColumnInfo col : baseDataColumns)
		{
			String entityKey = col.getEntityKey();
			String displayProp = col.getDimDisplayProp();
			if (displayProp == null || displayProp.trim().isEmpty())
			{
				displayProp = "name";
			}
			// Every row gets the extra key, e.g. field key material yields
			// material_dimDisplayValue. The value is "" when the id is null or unknown, or when
			// the property value is null.
			String displayFieldKey = col.getFieldKey() + "_dimDisplayValue";
			Map<Object, Map<String, Object>> idValueMap = entityIdValueMap.get(entityKey);
			for (Map<String, Object> row : rows)
			{
				Object idVal = row.get(col.getFieldKey());
				Object displayValue = "";
				if (idVal != null && idValueMap != null)
				{
					// toString lets a Long and a numeric string both match the string keys built
					// from the query.
					Map<String, Object> propValues = idValueMap.get(idVal.toString());
					if (propValues != null)
					{
						Object v = propValues.get(displayProp);
						displayValue = v != null ? v.toString() : "";
					}
				}
				row.put(displayFieldKey, displayValue);
			}
		}
	}
	
	/**
	 * 将行数据中的ID值（Number/String）统一解析为Long
	 */
	private Long parseLongId(Object idVal)
	{
		if (idVal == null)
		{
			return null;
		}
		// Any Number is converted with longValue, so fractional values are truncated. Text is
		// trimmed and must parse as a long; otherwise the result is null.
		if (idVal instanceof Number)
		{
			return ((Number) idVal).longValue();
		}
		String idStr = idVal.toString().trim();
		if (idStr.isEmpty())
		{
			return null;
		}
		try
		{
			return Long.valueOf(idStr);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}
	
	/**
	 * Null stays null, so absent column attributes remain unset instead of becoming the text
	 * "null".
	 */
	private String toStringValue(Object value)
	{
		return value != null ? value.toString() : null;
	}
}
