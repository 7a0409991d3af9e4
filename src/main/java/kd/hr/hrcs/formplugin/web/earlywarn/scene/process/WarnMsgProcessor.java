/*
 * Drives the message part of an early-warning scene form: it builds a system-parameter tree and a
 * query-field tree, shows or hides attachment controls by push channel, and exchanges data with
 * custom controls. All shared state lives in the page cache. initTreeControl reads the
 * calculateFields and queryFields JSON and writes queryFieldTreeCache and nodeIdToMultiLangCache.
 * getNameToAlias, getAliasToName and updateMsgContentTextData read that tree cache, so they only
 * return field entries after the tree is built. returnAllMainTableData sends a request to the
 * maintable control, and waitForMainTable polls the cache for its reply.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper around a form plugin; every view, model, control and cache access is delegated
 * to the wrapped plugin, so it is only usable while that plugin's view is live.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnMsgProcessor {

	private HRDataBaseEdit plugin;

	public WarnMsgProcessor(HRDataBaseEdit plugin) {
		this.plugin = plugin;
	}

	public IFormView getView() {
		return this.plugin.getView();
	}

	public IDataModel getModel() {
		return this.plugin.getView().getModel();
	}

	/**
	 * Unchecked cast to the caller's expected control type; asking for the wrong type fails with
	 * ClassCastException at the call site, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String controlKey) {
		return (T) this.plugin.getControl(controlKey);
	}

	public IPageCache getPageCache() {
		return this.plugin.getPageCache();
	}
	private static final String FIELD_PUSH_CHANNEL = "pushchannel";

	/**
	 * 初始化附件页签和附件字段的可见性
	 */
	public void initAttVisible() {
		// The channel value is a comma-separated list; attachments are visible only when one entry
		// is exactly "email", so "email,sms" shows them and a blank or null value hides them.
		String pushchannel = (String) getModel().getValue(FIELD_PUSH_CHANNEL);
		if (StringUtils.isNotBlank(pushchannel) && Lists.newArrayList(((String) getModel().getValue(FIELD_PUSH_CHANNEL)).split(","))
				.stream().anyMatch(channel -> "email".equals(channel))) {
			this.getView().setVisible(Boolean.TRUE, "attachmenttab", "attachmentflex", "attachmentfield");
		} else {
			this.getView().setVisible(Boolean.FALSE, "attachmenttab", "attachmentflex", "attachmentfield");
		}
	}

	/**
	 * 计算、查询字段树控件实现逻辑
	 */
	public void initTreeControl() {

		// 获取并处理系统参数树
		initSysParamTree();
		// 获取计算字段
		String calculateFields = this.getView().getPageCache().get("calculateFields");
		// Stays null when no calculated fields are cached, which makes initQueryFieldTree skip the
		// calculated-field root entirely.
		List<WarnCalFieldBo> warnCalFieldBos = null;
		if (HRStringUtils.isNotEmpty(calculateFields)) {
			warnCalFieldBos = JSON.parseArray(calculateFields, WarnCalFieldBo.class);
		}

		// 获取查询字段，并放入缓存
		String queryFields = this.getView().getPageCache().get("queryFields");
		// The system-parameter tree is always rebuilt, but the query-field tree and its page-cache
		// entries are only rebuilt when query fields are cached; otherwise the previous
		// queryFieldTreeCache is left untouched.
		if (!HRStringUtils.isEmpty(queryFields)) {
			List<QueryFieldCommonBo> queryFieldBos = JSON.parseArray(queryFields, QueryFieldCommonBo.class);
			// 设置查询字段树控件
			initQueryFieldTree(queryFieldBos, warnCalFieldBos);
		}
	}

	/**
	 * 初始化维度下拉框数据
	 * 
	 * @param queryFieldBos
	 */
	private void initDimensionDrop(List<QueryFieldCommonBo> queryFieldBos) {
		ComboEdit mergeDimension = this.getControl("mergedimension");
		// Base-data id fields are filtered out, so the dropdown can hold fewer items than the
		// expected size; each item uses the field's localized name as caption and its alias as
		// value.
		List<ComboItem> items = Lists.newArrayListWithExpectedSize(queryFieldBos.size());
		queryFieldBos.stream().filter(qf -> !qf.isBaseDataId()).forEach(queryFieldCommonBo -> items
				.add(new ComboItem(queryFieldCommonBo.getFieldName(), queryFieldCommonBo.getFieldAlias())));
		mergeDimension.setComboItems(items);
	}

	/**
	 * 初始化系统参数树控件
	 */
	private void initSysParamTree() {
		TreeView treeView = this.getControl("sysparamtree");
		// Each of the four nodes has an empty parent id, so all of them are roots; the ids total,
		// sysdate, systime and receivername identify the parameter when a node is picked.
		List<TreeNode> treeNodeList = Lists.newArrayListWithCapacity(16);
		treeNodeList.add(new TreeNode("", "total",
				ResManager.loadKDString("总数据条数", "WarnSceneMsgEdit_0", "hrmp-hrcs-warn-formplugin", new Object[0])));
		treeNodeList.add(new TreeNode("", "sysdate",
				ResManager.loadKDString("系统日期", "WarnSceneMsgEdit_1", "hrmp-hrcs-warn-formplugin", new Object[0])));
		treeNodeList.add(new TreeNode("", "systime",
				ResManager.loadKDString("系统时间", "WarnSceneMsgEdit_2", "hrmp-hrcs-warn-formplugin", new Object[0])));
		treeNodeList.add(new TreeNode("", "receivername",
				ResManager.loadKDString("接收人姓名", "WarnSceneMsgEdit_3", "hrmp-hrcs-warn-formplugin", new Object[0])));
		// Clearing first keeps repeated calls from stacking duplicate nodes.
		treeView.deleteAllNodes();
		treeView.addNodes(treeNodeList);
	}

	/**
	 * 初始化查询字段树
	 * 
	 * @param queryFieldBos
	 */
	private void initQueryFieldTree(List<QueryFieldCommonBo> queryFieldBos, List<WarnCalFieldBo> warnCalFieldBos) {
		// 初始化节点组装
		List<TreeNode> treeNodeList = Lists.newArrayListWithCapacity(16);
		// 树节点id与多语言名称的映射
		Map<String, LocaleString> nodeIdToMultiLang = Maps.newHashMapWithExpectedSize(16);

		// 添加计算字段到树控件
		if (warnCalFieldBos != null && warnCalFieldBos.size() > 0) {
			// Calculated fields hang one level under a single root; node id is the field number,
			// the long number is the field key, and the text is the field title.
			String calFieldRoot = "calfieldroot";// 计算字段的根节点
			TreeNode rootTreeNode = new TreeNode("", calFieldRoot,
					ResManager.loadKDString("计算字段", "WarnSceneMsgEdit_16", "hrmp-hrcs-warn-formplugin", new Object[0]));
			rootTreeNode.setIsOpened(true);
			rootTreeNode.setLongNumber(calFieldRoot);
			warnCalFieldBos.forEach((field) -> {
				TreeNode treeNodeFirstLevel = new TreeNode(calFieldRoot, field.getFieldNumber(), field.getTitle());
				treeNodeFirstLevel.setLongNumber(field.getKey());
				// Keyed by field number here but by field alias for query fields, so both kinds of
				// id can be resolved to a localized name from the same map.
				nodeIdToMultiLang.put(field.getFieldNumber(), field.getFieldName());
				rootTreeNode.addChild(treeNodeFirstLevel);
			});
			treeNodeList.add(rootTreeNode);
		}

		// 将查询字段按其所属实体分组构建第一层级
        Map<String, List<QueryFieldCommonBo>> map = queryFieldBos.stream().collect(
                Collectors.groupingBy(bo -> {
                    // Fields whose alias begins with their entity number followed by δ are grouped
                    // by the alias's first segment instead, so entity "a" with aliases "aδ1.x" and
                    // "aδ2.y" produces two separate groups, "aδ1" and "aδ2", rather than one.
                    if(bo.getFieldAlias().startsWith(bo.getEntityNumber() + "δ")) {
                        return bo.getFieldAlias().split("\\.")[0];
                    }
                    return bo.getEntityNumber();
                }));

		// The keys are already unique, so entity nodes come out in the map's key-set order, not in
		// the order of the query fields.
		map.keySet().stream().distinct().forEachOrdered(entityNumber -> {
			List<QueryFieldCommonBo> list = map.get(entityNumber);
			// The group key becomes both the node id and the key used to load entity metadata
			// below; the δ marker is stripped only from the displayed name.
			TreeNode treeNode = new TreeNode("", entityNumber, list.get(0).getEntityName().replace("δ", ""));
			treeNode.setIsOpened(true);
			treeNode.setLongNumber(entityNumber);
			Map<String, Integer> indexMap = MetadataServiceHelper.getDataEntityType(entityNumber).getProperties()
					.stream().collect(Collectors.toMap(IMetadata::getName, IDataEntityProperty::getOrdinal));

			// 查询字段按其属性序号排序
			list.stream().sorted(Comparator.comparingInt((qf) -> {
			    String fieldPath = qf.getFieldAlias();
                String[] split = fieldPath.split("\\.");
                for (int index = 0; index < split.length; index++) {
                    if (indexMap.containsKey(split[index])) {
                        return fieldPath.endsWith(".id") ? indexMap.get(split[index]) + split.length - 1 : indexMap.get(split[index]) + split.length;
                    }
                }
                return 999;
                })).forEachOrdered(queryFieldBo -> {
                    // 按字段别名的层级挂载树节点
				    String fieldAlias = queryFieldBo.getFieldAlias();
				    String[] split = fieldAlias.split("\\.");
                    // A one-segment alias is a plain field of the entity and is attached directly
                    // under the entity node, labelled "name | alias".
                    if (split.length == 1) {
                        TreeNode treeNodeFirstLevel = new TreeNode(entityNumber, queryFieldBo.getFieldAlias(),
                                queryFieldBo.getFieldName().getLocaleValue() + " | " + fieldAlias);
                        treeNodeFirstLevel.setLongNumber(queryFieldBo.getFieldAlias());
                        nodeIdToMultiLang.put(queryFieldBo.getFieldAlias(), queryFieldBo.getFieldName());
                        treeNode.addChild(treeNodeFirstLevel);
                    } else {
                        String parentId;
                        // parentId is the alias of the id field of the containing object. For a
                        // base-data id "org.company.id", cutting at the last "company" gives
                        // "org." plus "id", i.e. "org.id". For a plain field "org.name", cutting
                        // at the last "name" also gives "org.id". A two-segment id such as
                        // "org.id" belongs to the entity node itself.
                        if (queryFieldBo.isBaseDataId()) {
                            if (split.length == 2) {
                                parentId = entityNumber;
                            }
                            else {
                                parentId = fieldAlias.substring(0, fieldAlias.lastIndexOf(split[split.length - 2]))
                                        .concat("id");
                            }
                        } else {
                            parentId = fieldAlias.substring(0, fieldAlias.lastIndexOf(split[split.length - 1]))
                                    .concat("id");
                        }
                        // "entity.id" is the entity's own key, so fields directly under it are
                        // attached to the entity node rather than to a separate intermediate node.
                        if (parentId.equals(entityNumber + ".id")) {
                            parentId = entityNumber;
                        }
                        handleBasedataTreeNode(queryFieldBo, parentId, treeNode, split, nodeIdToMultiLang);
                    }
                }
			);
			treeNodeList.add(treeNode);
		});

		// 设置树控件的树节点数据
		TreeView treeView = this.getControl("queryfieldtree");
		treeView.deleteAllNodes();
		treeView.addNodes(treeNodeList);
		// The node list and the id-to-name map are serialized so later requests on the same page
		// can rebuild the name and alias mappings without recomputing the tree.
		this.getPageCache().put("queryFieldTreeCache", SerializationUtils.toJsonString(treeNodeList));
		this.getPageCache().put("nodeIdToMultiLangCache", SerializationUtils.toJsonString(nodeIdToMultiLang));
	}

    /**
     * 构建基础数据下树节点
     *
     * @param queryFieldBo
     * @param parentId
     * @param rootNode
     * @param split
     * @param nodeIdToMultiLang
     */
    private void handleBasedataTreeNode(QueryFieldCommonBo queryFieldBo, String parentId, TreeNode rootNode,
                                        String[] split, Map<String, LocaleString> nodeIdToMultiLang) {
        // Looks up parentId anywhere below the entity node, so sibling fields of the same object
        // share one intermediate node created on first use.
        TreeNode parentNode = rootNode.getTreeNode(parentId);
        String entityNumber = queryFieldBo.getEntityNumber();
        if (parentNode == null) {
            // For "e.entry.id" with entity number "e", the trailing ".id" and then the "e." prefix
            // are stripped, so the entry entity "entry" is looked up among the entity's
            // sub-entities; a hit supplies its display name.
            EntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber).getAllEntities()
                    .get(parentId.replaceFirst("\\.id$", "").replaceFirst(entityNumber + ".", ""));
            String entryName;
            if (entityType != null) {
                entryName = entityType.getDisplayName().getLocaleValue();
            } else {
                // Otherwise the label comes from the flattened field list, taken from the page
                // cache when present and built and cached by getFieldAllTreeNodes when not.
                String fieldTreeNodeStr = this.getView().getPageCache().get("allFieldTreeNodes");
                List<FieldTreeNode> fieldTreeNodes;
                if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
                    fieldTreeNodes = getFieldAllTreeNodes();
                } else {
                    fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
                }
                if (fieldTreeNodes == null) {
                    // 查不到会导致nodeIdToMultiLangCache不存入
                    return;
                }
                Optional<FieldTreeNode> first = fieldTreeNodes.stream()
                        .filter(node -> parentId.equals(node.getFieldAlias())).findFirst();
                // A matching field gives "originalName | alias"; no match leaves the intermediate
                // node's text empty while still creating it.
                entryName = first
                        .map(fieldTreeNode -> fieldTreeNode.getOriginalName() + " | " + fieldTreeNode.getFieldAlias())
                        .orElse("");
            }
            // New intermediate nodes always hang directly under the entity node, so deeper paths
            // appear one level deep instead of nested.
            parentNode = new TreeNode(entityNumber, parentId, entryName);
            rootNode.addChild(parentNode);
        }

        parentNode.setIsOpened(true);
        if (queryFieldBo.isBaseDataId()) {
            // Base-data ids show their last two segments, e.g. "company.id" for "org.company.id",
            // so separate ids under one parent stay distinguishable; other fields show only the
            // last segment.
            TreeNode childNode = new TreeNode(parentId, queryFieldBo.getFieldAlias(), queryFieldBo.getFieldName().getLocaleValue() +
                    " | " + split[split.length - 2] + "." + split[split.length - 1], queryFieldBo.getId());
            childNode.setLongNumber(queryFieldBo.getFieldAlias());
            nodeIdToMultiLang.put(queryFieldBo.getFieldAlias(), queryFieldBo.getFieldName());
            parentNode.addChild(childNode);
        } else {
            TreeNode childNode = new TreeNode(parentId, queryFieldBo.getFieldAlias(),
                    queryFieldBo.getFieldName().getLocaleValue() + " | " + split[split.length - 1], queryFieldBo.getId());
            childNode.setLongNumber(queryFieldBo.getFieldAlias());
            nodeIdToMultiLang.put(queryFieldBo.getFieldAlias(), queryFieldBo.getFieldName());
            parentNode.addChild(childNode);
        }
    }

    /**
	 * 获取全量字段树节点
	 * 
	 * @return
	 */
	public List<FieldTreeNode> getFieldAllTreeNodes() {
		// Both flags are set before the query so the service returns complex-type and HR person
		// fields as well.
		FieldDefineService service = new FieldDefineService();
		service.setSetComplexType(true);
		service.setShowHRPersonQuery(true);

		// Each input defaults to an empty collection, so a missing cache entry narrows the query
		// instead of failing.
		List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
		List<WarnQueryFieldBo> queryFields = Collections.emptyList();
		Set<String> refByReportFieldAliasList = Collections.emptySet();
		String joinEntitiesStr = this.getView().getPageCache().get("joinEntities");
		String queryFieldsStr = this.getView().getPageCache().get("queryFields");
		String refByReportFieldAliasStr = this.getView().getPageCache().get("refByReportFieldAliasList");
		if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
			joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
		}
		if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
			// The same queryFields JSON that initTreeControl reads as QueryFieldCommonBo is read
			// here as WarnQueryFieldBo and converted for the service.
			queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		}
		if (HRStringUtils.isNotEmpty(refByReportFieldAliasStr)) {
			refByReportFieldAliasList = JSON.parseObject(refByReportFieldAliasStr, new TypeReference<Set<String>>() {
			});
		}
		List<FieldTreeNode> fieldTreeNodes = service.getEntityAllFields(
				WarnComplexObjTransferUtil.transferJoinEntityBos(joinEntities),
				WarnComplexObjTransferUtil.transferQueryFieldBos(queryFields), refByReportFieldAliasList);

		List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);

		fieldTreeNodes.forEach(field -> addFieldTreeNode(field, allFieldTreeNodes));

		// Only the flattened field nodes are cached, and this is the cache entry
		// handleBasedataTreeNode reads back.
		this.getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(allFieldTreeNodes));

		fieldTreeNodes = allFieldTreeNodes;

		// Each field node is mirrored into a query field bean with virtualEntityField forced to
		// false and cached as allQueryFields; the flattened list, not the service's tree, is
		// returned.
		List<QueryFieldCommonBo> warnQueryFieldBos = Lists.newArrayListWithExpectedSize(fieldTreeNodes.size());
		for (FieldTreeNode node : fieldTreeNodes) {
			QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
			queryFieldCommonBo.setEntityName(node.getEntityName());
			queryFieldCommonBo.setEntityNumber(node.getEntityNumber());
			queryFieldCommonBo.setFieldName(node.getName());
			queryFieldCommonBo.setFieldAlias(node.getFieldAlias());
			queryFieldCommonBo.setFieldPath(node.getFieldPath());
			queryFieldCommonBo.setValueType(node.getValueType());
			queryFieldCommonBo.setComplexType(node.getComplexType());
			queryFieldCommonBo.setControlType(node.getControlType());
			queryFieldCommonBo.setVirtualEntityField(false);
			queryFieldCommonBo.setBaseDataNum(node.getBaseDataNum());
			warnQueryFieldBos.add(queryFieldCommonBo);
		}

		this.getView().getPageCache().put("allQueryFields", SerializationUtils.toJsonString(warnQueryFieldBos));

		return fieldTreeNodes;
	}

	/**
	 * Depth-first pre-order walk: a node is kept only when flagged as a field, but its children
	 * are always visited, so group nodes vanish while fields nested under them remain, parents
	 * before children.
	 */
	private void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
		if (node.getField()) {
			allFieldTreeNodes.add(node);
		}
		if (node.getChildren() != null) {
			for (FieldTreeNode child : node.getChildren()) {
				addFieldTreeNode(child, allFieldTreeNodes);
			}
		}
	}

	/**
	 * 获取当前选中的预警通道类型
	 * 
	 * @return
	 */
	public String getCurChannelTab() {
		// Returns the key of the selected tab, which identifies the channel being edited.
		return ((Tab) this.getControl("channeltab")).getCurrentTab();
	}

	/**
	 * 获取树下所有节点内容
	 * 
	 * @param rootNode
	 * @param map
	 * @param maxLevel
	 * @param reverse
	 *            是否反序展示
	 */
	public void getAllTreeNode(TreeNode rootNode, Map<String, String> map, int maxLevel, boolean reverse) {
		// Only leaves, nodes whose children are null, are recorded, down to maxLevel levels below
		// rootNode. Forward maps display text to "#" plus long number, e.g. "Name | org.name" to
		// "#org.name"; reverse maps the other way. Nodes with equal text or long number overwrite
		// earlier ones, and a node whose child list is empty rather than null is skipped.
		if (maxLevel > 0) {
			if (rootNode.getChildren() != null) {
				for (TreeNode child : rootNode.getChildren()) {
					if (child.getChildren() == null) {
						if (reverse) {
							map.put("#" + child.getLongNumber(), child.getText());
						} else {
							map.put(child.getText(), "#" + child.getLongNumber());
						}
					}
					getAllTreeNode(child, map, maxLevel - 1, reverse);
				}
			}
		}
	}

	/**
	 * 判断主表格消息页签是否初始化完成
	 * 
	 * @return
	 */
	public boolean isMainTableInitComplete() {
		// Only the exact string "true" counts; an absent key or any other value means the tab has
		// not finished initializing.
		return "true".equals(getPageCache().get("CACHE_KEY_MSGTAB_SELECT"));
	}

	/**
	 * 通知自定义控件的预置页面获取当前主表页面所有数据
	 * 
	 * @param opKey
	 */
	public void returnAllMainTableData(String opKey) {
		// The payload carries the requested operation key plus the current time twice, as text in
		// date and as a number in times.
		Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
		data.put("method", "returnAllMainTableData");
		data.put("date", String.valueOf(System.currentTimeMillis()));
		data.put("opKey", opKey);
		data.put("times", System.currentTimeMillis());
		CustomControl customcontrol = this.getView().getControl("maintable");
		customcontrol.setData(data);
	}

	/**
	 * 通过循环变量，主动校验是否成功获得到自定义控件的返回数据
	 */
	public boolean waitForMainTable() {
		// flag becomes true after the first pass that neither returns nor breaks, so false is
		// returned only when mainTableCheckFlag is set to a non-true value on the very first
		// check; every other exit returns true.
		boolean flag = false;
		long times = System.currentTimeMillis();
		PageCache pageCache;
		while (true) {
			long stamp = System.currentTimeMillis();
			// A new PageCache bound to the view's page id is built on each pass before the keys
			// are re-read.
			pageCache = new PageCache(this.getView().getPageId());
			if (pageCache.get("mainTableCheckFlag") != null
					&& !Boolean.parseBoolean(pageCache.get("mainTableCheckFlag"))) {
				return flag;
			}
			// Stops when the reply is cached or more than 2000 ms have passed, polling every 500
			// ms, so a timeout also returns true and the caller must check mainTableData itself.
			if (pageCache.get("mainTableData") != null || stamp - times > 2000) {
				break;
			}
			flag = true;
			try {
				// An interrupted sleep is swallowed and polling continues until one of the exits
				// is reached.
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
		}
		flag = true;
		// Clears the check flag so the next wait starts without a stale value.
		pageCache.put("mainTableCheckFlag", null);
		return flag;
	}

	/**
	 * 获取系统参数树和查询字段树结构中的名称和位置的映射
	 * 
	 * @return
	 */
	public Map<String, String> getNameToAlias() {
		String nameToAliasCache = this.getPageCache().get("cache_key_nameToAlias");
		Map<String, String> nameToAlias;
		// Built once per page and then reused: any non-blank cached value, even an empty map, is
		// returned without re-reading the tree, so later tree rebuilds are not reflected.
		if (StringUtils.isBlank(nameToAliasCache)) {
			nameToAlias = Maps.newHashMapWithExpectedSize(16);
			String queryFieldTree = this.getPageCache().get("queryFieldTreeCache");
			if (!HRStringUtils.isEmpty(queryFieldTree)) {
				List<TreeNode> queryFieldBos = JSON.parseArray(queryFieldTree, TreeNode.class);
				if (!queryFieldBos.isEmpty()) {
					queryFieldBos.forEach(bo -> {
						getAllTreeNode(bo, nameToAlias, 10, false);
					});
					// The four system parameters are added only when the tree cache holds nodes,
					// and are keyed by their localized names, so a field whose display text equals
					// one of those names is overwritten here.
					nameToAlias.put(ResManager.loadKDString("总数据条数", "WarnSceneMsgEdit_0", "hrmp-hrcs-warn-formplugin", new Object[0]),
							WarnMsgSysParamEnum.TOTAL.getName());
					nameToAlias.put(ResManager.loadKDString("系统日期", "WarnSceneMsgEdit_1", "hrmp-hrcs-warn-formplugin", new Object[0]),
							WarnMsgSysParamEnum.SYS_DATE.getName());
					nameToAlias.put(ResManager.loadKDString("系统时间", "WarnSceneMsgEdit_2", "hrmp-hrcs-warn-formplugin", new Object[0]),
							WarnMsgSysParamEnum.SYS_TIME.getName());
					nameToAlias.put(ResManager.loadKDString("接收人姓名", "WarnSceneMsgEdit_3", "hrmp-hrcs-warn-formplugin", new Object[0]),
							WarnMsgSysParamEnum.RECEIVER_NAME.getName());
				}
			}
			this.getPageCache().put("cache_key_nameToAlias", SerializationUtils.toJsonString(nameToAlias));
		} else {
			nameToAlias = JSON.parseObject(nameToAliasCache, new TypeReference<Map<String, String>>() {
			});
		}
		return nameToAlias;
	}

	/**
	 * 获取系统参数树和查询字段树结构中的位置和名称的映射
	 * 
	 * @return
	 */
	public Map<String, String> getAliasToName() {
		// Unlike getNameToAlias this is rebuilt on every call and never cached, so it always
		// follows the current tree cache.
		HashMap<String, String> aliasToName = Maps.newHashMapWithExpectedSize(16);
		String queryFieldTree = this.getPageCache().get("queryFieldTreeCache");
		if (!HRStringUtils.isEmpty(queryFieldTree)) {
			List<TreeNode> queryFieldBos = JSON.parseArray(queryFieldTree, TreeNode.class);
			if (!queryFieldBos.isEmpty()) {
				queryFieldBos.forEach(bo -> {
					getAllTreeNode(bo, aliasToName, 10, true);
				});
				aliasToName.put(WarnMsgSysParamEnum.TOTAL.getName(),
						ResManager.loadKDString("总数据条数", "WarnSceneMsgEdit_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
				aliasToName.put(WarnMsgSysParamEnum.SYS_DATE.getName(),
						ResManager.loadKDString("系统日期", "WarnSceneMsgEdit_1", "hrmp-hrcs-warn-formplugin", new Object[0]));
				aliasToName.put(WarnMsgSysParamEnum.SYS_TIME.getName(),
						ResManager.loadKDString("系统时间", "WarnSceneMsgEdit_2", "hrmp-hrcs-warn-formplugin", new Object[0]));
				aliasToName.put(WarnMsgSysParamEnum.RECEIVER_NAME.getName(),
						ResManager.loadKDString("接收人姓名", "WarnSceneMsgEdit_3", "hrmp-hrcs-warn-formplugin", new Object[0]));
			}
		}
		return aliasToName;
	}

	/**
	 * 更新预览文本信息
	 * 
	 * @param controlKey
	 * @param method
	 */
	public void updateMsgContentTextData(String controlKey, String method, String displayContent, String pageView) {
		Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
		data.put("displayContent", displayContent);
		data.put("method", method);
		data.put("times", System.currentTimeMillis());
		data.put("viewStatus", pageView);
		String queryFieldTree = this.getPageCache().get("queryFieldTreeCache");

		// The four bracketed system parameters are always sent, whatever the method.
		List<String> sysParamContent = Lists.newArrayListWithExpectedSize(16);
		// 加入系统设置项
		sysParamContent
				.add(ResManager.loadKDString("[总数据条数]", "WarnSceneMsgEdit_6", "hrmp-hrcs-warn-formplugin", new Object[0]));
		sysParamContent
				.add(ResManager.loadKDString("[系统日期]", "WarnSceneMsgEdit_7", "hrmp-hrcs-warn-formplugin", new Object[0]));
		sysParamContent
				.add(ResManager.loadKDString("[系统时间]", "WarnSceneMsgEdit_8", "hrmp-hrcs-warn-formplugin", new Object[0]));
		sysParamContent
				.add(ResManager.loadKDString("[接收人姓名]", "WarnSceneMsgEdit_9", "hrmp-hrcs-warn-formplugin", new Object[0]));
		// Field entries are added only for the init and change methods; each leaf's text up to the
		// first "|" is trimmed and bracketed, so "Name | org.name" becomes "[Name]", in the map's
		// key order.
		if ((HRStringUtils.equals(method, "init") || HRStringUtils.equals(method, "change"))
				&& HRStringUtils.isNotEmpty(queryFieldTree)) {
			List<TreeNode> queryFieldBos = JSON.parseArray(queryFieldTree, TreeNode.class);
			Map<String, String> nameToAlias = Maps.newHashMapWithExpectedSize(16);
			queryFieldBos.forEach(bo -> {
				getAllTreeNode(bo, nameToAlias, 10, false);
			});
			Set<String> names = nameToAlias.keySet();
			sysParamContent.addAll(
					names.stream().map(key -> "[" + key.split("\\|")[0].trim() + "]").collect(Collectors.toList()));
		}

		data.put("fields", sysParamContent);

		// The payload goes to whichever custom control key the caller names, not a fixed control.
		CustomControl customcontrol = this.getView().getControl(controlKey);
		customcontrol.setData(data);
	}
}
