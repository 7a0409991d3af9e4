/*
 * Backs a paged grid that shows the stored row data of one persisted warning message, reading rows
 * through an AlgoX job rather than from the form model. Filter input from the grid becomes the
 * model's entry query parameter. Each read then builds a data set from the row-data entity: it is
 * pre-filtered in the database by the message key and by LIKE matches on the raw row text, mapped
 * into columns from the header field list, and filtered again row by row. Row counting and page
 * loading each open a job session on demand and close it afterwards, which also drops the cached
 * data set. Sorting and truncation to the requested page happen only when a page is loaded.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataHeadFieldBo;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.function.GridDataTransMapFunction;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.function.RowDataFilterFunction;

/**
 * 界面中信息展示表格的自定义控件，加载数据库中的行数据
 */
@ExcludeFromJacocoGeneratedReport
public class MsgShowEntryGrid extends EntryGrid implements MsgPersistConstants {

    private static final Log LOGGER = LogFactory.getLog(MsgShowEntryGrid.class);

    /**
     * 不进行db查询的比较类型,仅在数据集中筛选
     */
    private static final Set<String> NOT_DB_QUERY_COMPARE_TYPES = Sets.newHashSet(
            "83", "34",
            "37",
            "9",
            "58",
            "21",
            "36",
            "19",
            "65", "13", "10", "63", "92", "51", "24", "1", "1"
    );

    /**
     * 超时时间
     */
    private static final int COMMIT_TIME_OUT = 1800;

    /**
     * Set by onFetchPageData and not cleared in this class. Once true, getEntryDataEntities cuts
     * the sorted set to its first endIndex rows before slicing out the page.
     */
    private boolean isFetchPage;

    /**
     * Created lazily by getQueryDataSetX and closed by closeSession after every read. While it is
     * null, dataSetOutput returns null.
     */
    private JobSession session;

    /**
     * The mapped and filtered but unsorted data set. It belongs to session and is dropped together
     * with it.
     */
    private DataSetX dataSetX;

    /**
     * Count kept after the first successful computation, so later calls on this instance return it
     * without querying again.
     */
    private Integer rowCount;

    /**
     * Stores the rebuilt query parameter, serialized, in the entry state. A null parameter, from
     * empty input or a missing model parameter, leaves the stored state as it was. Any exception
     * is logged and swallowed, and it also skips the reset to page 1.
     */
    @Override
    public void getGridDataByFilter(List<Map<String, List<Object>>> filter) {
        try {
            EntryQueryParam queryParam = buildFilterCondition(filter);
            if (queryParam != null) {
                // 精确搜索中的信息
                getEntryState().put("entryQueryParam", SerializationUtils.toJsonString(queryParam));
                // 是否精确搜索
                getEntryState().put("entryIsFilter", queryParam.needFilterAndSort());
            }
            // 页码重置第一页
            this.setPageIndex(1);
        } catch (Exception exception) {
            LOGGER.error("getGridDataByFilter_error_", exception);
        }
    }

    /**
     * The model's entry is cleared first, so only this page's rows remain in it. On any error an
     * empty array is returned. The session is always closed afterwards, so the next read builds
     * the set again from the filters current at that time.
     */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        try {
            int pageRow = getPageRow();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.getEntryKey());
            entryEntity.clear();
            // 先取出数据库中的数据
            DataSetX dataSetX = this.getQueryDataSetX();
            // 排序
            dataSetX = this.addOrderBy(dataSetX);
            if (isFetchPage) {
                // With startIndex 40, endIndex 60 and 20 rows per page, top keeps the first 60
                // sorted rows, and limit below skips 40 of them and returns rows 41 to 60.
                dataSetX = dataSetX.top(endIndex);
            }
            DataSet dataSet = this.dataSetOutput(dataSetX);
            // A null set means no session was open, and the entry then stays empty.
            if (dataSet != null) {
                dataSet = dataSet.limit(startIndex, pageRow);
                Field[] fields = dataSet.getRowMeta().getFields();
                // Sequence numbers restart at 1 on every page instead of following the absolute
                // row position.
                int seq = 1;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    DynamicObject rowDy = entryEntity.addNew();
                    rowDy.set("seq", seq);
                    seq++;
                    for (Field field : fields) {
                        // Each column is written to the entry property of the same alias.
                        rowDy.set(field.getAlias(), row.get(field.getAlias()));
                    }
                }
                dataSet.close();
            }
            return entryEntity.toArray(new DynamicObject[0]);
        } catch (Exception exception) {
            LOGGER.error("getEntryDataEntities_error_", exception);
            return new DynamicObject[0];
        } finally {
            this.closeSession();
        }
    }

    @Override
    public boolean isNeedPaged() {
        return true;
    }

    @Override
    protected int getRowCount() {
        // Counts by materializing the whole filtered set and iterating it; sorting is skipped
        // because order does not change the count. A failure returns 0 and leaves rowCount unset,
        // so the next call tries again.
        try {
            if (rowCount != null) {
                return rowCount;
            }
            DataSetX dataSetX = this.getQueryDataSetX();
            DataSet dataSet = this.dataSetOutput(dataSetX);
            int count = 0;
            if (dataSet != null) {
                for (Row row : dataSet) {
                    count ++;
                }
                dataSet.close();
            }
            rowCount = count;
            return count;
        } catch (Exception exception) {
            LOGGER.error("getRowCount_error_", exception);
            return 0;
        } finally {
            this.closeSession();
        }
    }

    /**
     * Releases the job session once a read is done. The data set built on it goes too, so the
     * next read builds both again.
     */
    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
            dataSetX = null;
        }
    }

    /**
     * The page index and size are not used here. Slicing happens later, from startIndex and
     * endIndex, in getEntryDataEntities.
     */
    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        isFetchPage = true;
        return true;
    }

    /**
     * 筛选要查询的数据,已经对其行数据筛选
     * @return rows
     */
    private DataSetX getQueryDataSetX() {
        // 已经查询过,直接返回结果
        if (this.dataSetX != null) {
            // The cached set keeps the filters that applied when it was built; it is dropped with
            // its session after each read.
            return this.dataSetX;
        }
        // 获取行数据实体的所有字段
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("hrcs_warnmsgrowdata");
        // Every property of the row-data entity is selected. If two header fields share a dotted
        // alias, the toMap step below throws, and the callers log this and return an empty result.
        List<String> aliasList = entityType.getProperties().stream().map(property -> (DynamicProperty) property).map(DynamicProperty::getName).collect(Collectors.toList());
        // 获取编号
        Object pkValue = getModel().getDataEntity().getPkValue();
        // 解析表头字段信息
        List<MsgDataHeadFieldBo> msgDataHeadFieldBos = JSONArray.parseArray(
                getMsgDataHeadFields(this.getView(), pkValue), MsgDataHeadFieldBo.class);
        // 字段别名对应的字段信息
        Map<String, MsgDataHeadFieldBo> msgDataHeadFieldBoMap = msgDataHeadFieldBos
                .stream()
                .collect(Collectors.toMap(MsgDataHeadFieldBo::getFieldAliasWithDot, Function.identity()));
        // 筛选条件
        QFilter idFilter = new QFilter("msgpersist", "=", pkValue);
        // Combines the message-key condition with the coarse LIKE pre-filter. Exact matching is
        // left to addDataFilter after the mapping step.
        idFilter.and(this.getQueryQFilter(msgDataHeadFieldBoMap));
        // 数据集转换
        if (session == null) {
            // The session name embeds the current trace id, which ties the job to the request.
            String traceId = TraceIdUtil.getCurrentTraceIdString();
            session = AlgoX.createSession("MsgShowEntryGrid_" + traceId, "MsgShowEntryGrid_" + traceId);
        }
        // GridDataTransMapFunction receives the raw row meta and the header field list. The
        // columns it yields are the aliases that the later filter and sort items are matched
        // against.
        DataSetX dataSetX = session.fromInput(new OrmInput("hrcs_warnmsgrowdata",
                "hrcs_warnmsgrowdata",
                String.join(",", aliasList), new QFilter[]{idFilter}));
        dataSetX = dataSetX.map(new GridDataTransMapFunction(dataSetX.getRowMeta(), msgDataHeadFieldBos));
        // 进行筛选
        dataSetX = this.addDataFilter(dataSetX, msgDataHeadFieldBoMap);
        // 缓存起来避免重复请求
        this.dataSetX = dataSetX;
        return dataSetX;
    }

    /**
     * 构建db查询的预过滤条件,减少参与运算的数据量
     *
     * @param msgDataHeadFieldBoMap 字段别名对应的字段信息
     * @return 过滤条件
     */
    private QFilter getQueryQFilter(Map<String, MsgDataHeadFieldBo> msgDataHeadFieldBoMap) {
        // Starts from an always-true condition so that each usable item can be ANDed on. With no
        // filter items the query matches on the message key alone.
        QFilter startFilter = QFilter.of("1 = 1");
        EntryQueryParam queryParam = getModel().getEntryQueryParam(this.getEntryKey());
        List<EntryFilterItemInfo> filterItems = queryParam.getFilterItems();
        if (filterItems == null || filterItems.isEmpty()) {
            return startFilter;
        }
        for (EntryFilterItemInfo filterItem : filterItems) {
            MsgDataHeadFieldBo msgDataHeadFieldBo = msgDataHeadFieldBoMap.get(filterItem.getPropName());
            // Checkbox, decimal, date and date-time columns, and the compare types in
            // NOT_DB_QUERY_COMPARE_TYPES, add no database condition and are left to the in-memory
            // filter.
            String compareType = filterItem.getCompareType();
            String controlType = msgDataHeadFieldBo.getControlType();
            Object filterItemValue = filterItem.getValue();
            // 复选框值转换
            if (FieldControlType.CHECKBOX.getValue().equals(controlType)) {
                if (filterItemValue instanceof Collection) {
                    filterItemValue = ((Collection<?>) filterItemValue).stream().map(obj -> "1".equals(String.valueOf(obj))).collect(Collectors.toList());
                } else if ("1".equals(String.valueOf(filterItemValue))) {
                    filterItemValue = true;
                } else {
                    filterItemValue = false;
                }
                // A boolean cell may be stored as "1"/"0" as well as "true"/"false": left to the exact filter.
                continue;
            } else if (FieldControlType.DECIMAL.getValue().equals(controlType) || FieldControlType.DATE.getValue().equals(controlType)
                    || FieldControlType.DATE_TIME.getValue().equals(controlType)) {
                // 数值类型不参与db筛选
                // Nor dates: their cells are stored as epoch milliseconds, not as the filter text.
                continue;
            }
            if (NOT_DB_QUERY_COMPARE_TYPES.contains(compareType)) {
                continue;
            }
            if (filterItemValue instanceof Collection) {
                // Seeded with an always-false condition so each value can be ORed on. Values a and
                // b give 1 != 1 OR rowdata like %a% OR rowdata like %b%.
                QFilter collectionFilter = QFilter.of("1 != 1");
                for (Object value : (Collection<?>) filterItemValue) {
                    // 这里都当做String类型的进行解析
                    collectionFilter.or(new QFilter("rowdata", "like", "%" + value + "%"));
                }
                startFilter.and(collectionFilter);
            } else {
                // A single value becomes one substring match on the raw row text. For example, 100
                // gives rowdata like %100%, which also matches a row containing 1000; the row
                // filter narrows this later.
                startFilter.and(new QFilter("rowdata", "like", "%" + filterItemValue + "%"));
            }
        }
        return startFilter;
    }

    /**
     * 进一步进行筛选,仅保留满足要求的数据
     * @param dataSetX 数据源
     * @return 筛选结果
     */
    private DataSetX addDataFilter(DataSetX dataSetX, Map<String, MsgDataHeadFieldBo> msgDataHeadFieldBoMap) {
        // Each filter item whose property is a column of the mapped set adds one
        // RowDataFilterFunction. Because the filters are chained, a row must pass every item.
        // Items on other properties are ignored.
        RowMeta rowMeta = dataSetX.getRowMeta();
        Set<String> fieldAliasSet = Arrays.stream(rowMeta.getFields())
                .map(Field::getAlias).collect(Collectors.toSet());
        EntryQueryParam queryParam = getModel().getEntryQueryParam(this.getEntryKey());
        List<EntryFilterItemInfo> filterItems = queryParam.getFilterItems();
        if (filterItems == null || filterItems.isEmpty()) {
            return dataSetX;
        }
        for (EntryFilterItemInfo filterItem : filterItems) {
            String propName = filterItem.getPropName();
            if (fieldAliasSet.contains(propName)) {
                MsgDataHeadFieldBo msgDataHeadFieldBo = msgDataHeadFieldBoMap.get(propName);
                dataSetX = dataSetX.filter(new RowDataFilterFunction(rowMeta, msgDataHeadFieldBo, propName, filterItem.getCompareType(), filterItem.getValue()));
            }
        }
        return dataSetX;
    }

    /**
     * 对查询结果进行排序
     * @param dataSetX 待排序的数据
     * @return 排序结果
     */
    private DataSetX addOrderBy(DataSetX dataSetX) {
        // Sort items on columns missing from the set are dropped. A sortStyle of 1 means ascending
        // and any other value descending, so name/1 and age/0 give name asc, age desc.
        RowMeta rowMeta = dataSetX.getRowMeta();
        Set<String> fieldAliasSet = Arrays.stream(rowMeta.getFields())
                .map(Field::getAlias).collect(Collectors.toSet());
        EntryQueryParam queryParam = getModel().getEntryQueryParam(this.getEntryKey());
        List<EntrySortItemInfo> sortItems = queryParam.getSortItems();
        if (sortItems == null || sortItems.isEmpty()) {
            return dataSetX;
        }
        List<String> orderBy = Lists.newArrayListWithExpectedSize(sortItems.size());
        for (EntrySortItemInfo sortItem : sortItems) {
            // 只保留数据集中存在的字段
            if (fieldAliasSet.contains(sortItem.getSortColumnName())) {
                String orderByStr = sortItem.getSortColumnName();
                if (1 == sortItem.getSortStyle()) {
                    orderByStr = orderByStr + " asc";
                } else {
                    orderByStr = orderByStr + " desc";
                }
                orderBy.add(orderByStr);
            }
        }
        dataSetX = dataSetX.orderBy(orderBy.toArray(new String[0]));
        return dataSetX;
    }

    /**
     * 数据库取值
     * @param dataSetX 取值dataSetX
     * @return 取值结果
     */
    private DataSet dataSetOutput(DataSetX dataSetX) {
        // Without an open session nothing can be run, so null is returned.
        if (session == null) {
            return null;
        }
        // The output is registered before the commit and read back by its id afterwards. The
        // commit runs the whole job and waits up to COMMIT_TIME_OUT seconds.
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        String id = output.getId();
        dataSetX.output(output);
        session.commit(COMMIT_TIME_OUT, TimeUnit.SECONDS);
        return session.readDataSet(id);
    }

    /**
     * 构建过滤条件
     * @param filterList 前端传进来的值
     * @return 封装后的值
     */
    private EntryQueryParam buildFilterCondition(List<Map<String, List<Object>>> filterList) {
        // Null or empty input yields null, so the caller keeps its stored state.
        if (CollectionUtils.isEmpty(filterList)) {
            return null;
        }
        // 获取精确筛选参数
        EntryQueryParam param = this.getModel().getEntryQueryParam(this.getEntryKey());
        if (param == null) {
            return null;
        }
        // A first entry without values is taken as a reset: every listed field loses its old
        // condition and no new one is added.
        boolean isReset = false;
        // 点击重置按钮
        Map<String, List<Object>> filterDetailMap = filterList.get(0);
        if (filterDetailMap.get("Value") == null || filterDetailMap.get("Value").isEmpty()) {
            // 重置，清空所有查询条件
            isReset = true;
        }
        // 处理精确筛选条件
        for (Map<String, List<Object>> map : filterList) {
            // Each entry carries FieldName, Compare and Value lists. Only their first elements are
            // read, except Value, which may hold several.
            List<Object> fieldNameList = map.get("FieldName");
            if (fieldNameList == null || fieldNameList.isEmpty()) {
                continue;
            }
            String fieldName = String.valueOf(fieldNameList.get(0));
            List<EntryFilterItemInfo> itemInfoList = param.getFilterItems();
            if (itemInfoList == null) {
                itemInfoList = Lists.newArrayListWithExpectedSize(10);
            }
            // 剔除老的筛选条件里相同的
            if (!itemInfoList.isEmpty()) {
                // Any old condition on the same field is removed first, so this input leaves at
                // most one condition per field.
                Iterator<EntryFilterItemInfo> iterator = itemInfoList.iterator();
                while (iterator.hasNext()) {
                    EntryFilterItemInfo newItemInfo = iterator.next();
                    String oldFieldName = newItemInfo.getPropName();
                    if (fieldName.equals(oldFieldName)) {
                        iterator.remove();
                    }
                }
            }
            if (!isReset) {
                List<Object> compareList = map.get("Compare");
                if (compareList == null || compareList.isEmpty()) {
                    continue;
                }
                String compareTypeId = String.valueOf(compareList.get(0));
                // 这里新增或者修改传入的值为：value：[value]
                if (CollectionUtils.isEmpty(map.get("Value")) || map.get("Value").get(0) == null) {
                    continue;
                }
                // One value is stored as text, and several are stored as the whole list, which
                // getQueryQFilter later turns into an OR of substring matches.
                EntryFilterItemInfo newItemInfo = new EntryFilterItemInfo(fieldName, map.get("Value").get(0).toString(), compareTypeId);
                if (map.get("Value").size() > 1) {
                    newItemInfo = new EntryFilterItemInfo(fieldName, map.get("Value"), compareTypeId);
                }
                // 给bd属性赋值displayProps
                IDataEntityProperty property = getModel().getProperty(fieldName);
                // Display properties come from the model property of the same field name.
                newItemInfo.setDisplayProps(EntityTypeUtil.getBasedataDisplayProps(property));

                itemInfoList.add(newItemInfo);
            }
        }
        // The result is the model's own parameter object, and its filter list, when present, has
        // been changed in place.
        return param;
    }

    /**
     * 打印数据,谨慎使用
     */
    protected DataSetX printDataSetX(DataSetX dataSetX, String tag) {
        // Runs the job to log its rows. A copy is printed so the original set can still be read,
        // and the chain continues from those rows through a DataSetInput in the same session.
        // Without an open session the input is returned unchanged.
        DataSet dataSetAll = this.dataSetOutput(dataSetX);
        if (dataSetAll != null) {
            DataSet copy = dataSetAll.copy();
            printDataSet(copy, tag);
            return session.fromInput(new DataSetInput(dataSetAll));
        }
        return dataSetX;
    }

    /**
     * Logs the header names, then one line per row, then the row count, and consumes the given set
     * while doing so.
     */
    private void printDataSet(DataSet dataSet, String tag) {
        int index = 0;
        LOGGER.info("print_out_{},head:{}", tag, Arrays.toString(dataSet.getRowMeta().getFieldNames()));
        while (dataSet.hasNext()) {
            LOGGER.info("print_out_{},detail:{}", tag, dataSet.next().toString());
            index++;
        }
        LOGGER.info("print_out_{},count:{}", tag, index);
    }
}
