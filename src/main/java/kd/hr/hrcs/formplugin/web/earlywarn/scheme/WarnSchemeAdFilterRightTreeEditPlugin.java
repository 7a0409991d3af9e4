/*
 * Drives a function tree panel beside a condition editor. On bind it loads the function items for
 * the form's business app, stores them in the page cache and fills the tree. Clicking a non-root
 * leaf shows its description in an HTML control, and double-clicking sends its full name to the
 * custom editor control to insert. Entering search text rebuilds the tree from the cached items,
 * keeping matches plus their parents and children. Every lookup reads the cache written in
 * beforeBindData, so nothing is found before that has run.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeAdConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;

/**
 * Registers itself as the tree-click and search listener; each handler catches and logs any
 * Exception, so such an error does not reach the form.
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeAdFilterRightTreeEditPlugin extends HRDataBaseEdit
    implements TreeNodeClickListener, SearchEnterListener, WarnSchemeFieldConstants,
    WarnSchemeAdConditionConstants {

  private static final Log LOG = LogFactory.getLog(WarnSchemeAdFilterRightTreeEditPlugin.class);

  private static final String FUNCTREE = "functree";

  private static final String SEARCHFUNC = "searchfunc";

  private static final String DESCHTML = "deschtml";

  private static final String TEMPLATE_NAME = "FormulaEditDesc";

  /**
   * Page-cache key under which beforeBindData stores the function items without the root node;
   * every later lookup reads from it.
   */
  private static final String CACHE_KEY_FUNC_NODE_LIST = "CACHE_KEY_FUNC_NODE_LIST";

  @Override
  public void registerListener(EventObject e){
    try {
      super.registerListener(e);

      TreeView treeView = this.getView().getControl(FUNCTREE);
      treeView.addTreeNodeClickListener(this);
      Search search = this.getView().getControl(SEARCHFUNC);
      search.addEnterListener(this);
    }catch (Exception exception){
      LOG.error("error:", exception);
    }
  }

  @Override
  public void beforeBindData(EventObject e){
    try {
      super.beforeBindData(e);

      String bizAppNumber = this.getView().getFormShowParameter().getFormConfig().getBizAppNumber();
      // Function items are scoped to the business app of the form's config; an absent or empty
      // list leaves both the tree and the cache untouched.
      HRFunctionHelper.getFuncTreeItemList(bizAppNumber).ifPresent(funcList -> {
        if (!CollectionUtils.isEmpty(funcList)) {
          // 填充缓存
          updateCache(funcList);
          // 填充左侧树
          funcList.add(FormulaTreeNodeUtils.getFunctionRootItem());
          // The cache was written before the root item was appended, so cached items never include
          // the root; searchByCache adds it back itself.
          FormulaTreeNodeUtils.loadTreeNodeItemList(funcList).ifPresent(treeNodes -> {
            TreeView treeView = this.getView().getControl(FUNCTREE);
            // Any node with id FC already in the tree is removed first, so the loaded nodes do not
            // sit beside it.
            treeView.deleteNode("FC");
            treeView.addNodes(treeNodes);
          });
        }
      });
    }catch (Exception exception){
      LOG.error("error:", exception);
    }
  }

  @Override
  public void treeNodeClick(TreeNodeEvent evt){
    try {
      // 对于根节点不响应操作
      String parentNodeId = (String) evt.getParentNodeId();
      if (HRStringUtils.isEmpty(parentNodeId)) {
        return;
      }

      Html html = this.getView().getControl(DESCHTML);
      // The description stays empty for group nodes and for ids not found in the cache, so the
      // panel is cleared rather than left showing the previous function.
      String desc = "";
      String id = String.valueOf(evt.getNodeId());
      FunctionItem funcData = findFuncById(id);
      if (Objects.nonNull(funcData) && !funcData.isHasChild()) {
        desc = funcData.getFuncDescription();
      }
      html.setConent(desc);
      this.getView().setVisible(Boolean.TRUE, DESCHTML);
    }catch (Exception exception){
      LOG.error("error:", exception);
    }
  }

  @Override
  public void treeNodeDoubleClick(TreeNodeEvent evt) {
    try {
      // 对于根节点不响应操作
      String parentNodeId = (String) evt.getParentNodeId();
      if (HRStringUtils.isEmpty(parentNodeId)) {
        return;
      }
      // If no cached function matches the id, value stays empty and an insert of an empty string
      // is still sent; only group nodes stop here.
      String value = "";
      String id = String.valueOf(evt.getNodeId());
      FunctionItem funcData = findFuncById(id);
      if (Objects.nonNull(funcData)) {
        if(funcData.isHasChild()){
          return;
        } else {
          value = funcData.getFuncFullName();
        }
      }
      CustomControl ruleEditor = this.getView().getControl("conditioneditor");
      // 传递参数给前端自定义控件
      Map<String, String> data = new HashMap<>();
      data.put("method", "insertValue");
      data.put("value", value);
      // The current time in milliseconds makes each payload distinct, even when the same function
      // is inserted twice in a row.
      data.put("date", String.valueOf(new Date().getTime()));
      // 触发前端控件方法
      ruleEditor.setData(data);
    }catch (Exception exception){
      LOG.error("error:", exception);
    }
  }

  @Override
  public void search(SearchEnterEvent arg){
    try {
      String searchText = arg.getText();
      List<FunctionItem> functionNodeItem = getFunctionItemCache();
      // The cached FunctionItems are treated as TreeNodeItems so the generic tree utilities can
      // filter them.
      List<TreeNodeItem> treeNodeItems = functionNodeItem.stream().map(item -> (TreeNodeItem)item).collect(Collectors.toList());
      boolean isFunctionFind = searchByCache(treeNodeItems,searchText, FormulaTreeNodeUtils.getFunctionRootItem());
      if(!isFunctionFind){
        this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。", "WarnSchemeAdFilterRightTreeEditPlugin_0", "hrmp-hrcs-warn-formplugin", new Object[0]));
      }
    }catch (Exception exception){
      LOG.error("error:", exception);
    }
  }

  /**
   * 根据关键字过滤树节点并重新渲染树，返回是否找到匹配项
   *
   * @param treeNodeItems
   * @param searchText
   * @param rootNode
   * @return boolean
   */
  private boolean searchByCache(List<TreeNodeItem> treeNodeItems, String searchText,
      TreeNodeItem rootNode) {

    List<TreeNodeItem> findNodeItems;
    // Empty text restores the full cached list. Otherwise matching is a case-sensitive substring
    // test on the name, so for example "DATE" matches "DATEDIF" but not "dateDif".
    if (HRStringUtils.isNotEmpty(searchText)) {
      // 模糊搜索所有节点
      findNodeItems = treeNodeItems.stream()
          .filter(treeNodeItem -> HRStringUtils.isNotEmpty(treeNodeItem.getName())
              && treeNodeItem.getName().contains(searchText))
          .collect(Collectors.toList());
      // 如果没找到搜索内容，返回空树
      if (CollectionUtils.isEmpty(findNodeItems)) {
        // With no match the root is still deleted and redrawn from an empty list, so the tree is
        // cleared and the false result makes the caller show its tip.
        renderTree(rootNode, findNodeItems);
        return false;
      }
      // 找到所有父子节点
      List<TreeNodeItem> parentNodeItem = FormulaTreeNodeUtils.getAllParentTreeNodeItem(findNodeItems, treeNodeItems);
      List<TreeNodeItem> childNodeItem = FormulaTreeNodeUtils.getAllChildTreeNodeItem(findNodeItems, treeNodeItems);
      // 最终找到所有符合条件的节点，之后将用于构建树Model
      findNodeItems.addAll(parentNodeItem);
      findNodeItems.addAll(childNodeItem);
    } else {
      // Reuses the caller's list, so the root added below is appended to it; search always passes
      // a freshly collected list.
      findNodeItems = treeNodeItems;
    }
    // 添加根节点
    findNodeItems.add(rootNode);
    // 重新渲染左侧树列表功能
    renderTree(rootNode, findNodeItems);
    return true;
  }

  private void renderTree(TreeNodeItem rootNode, List<TreeNodeItem> findNodeItems) {
    // 重新渲染树列表
    TreeView treeView = this.getView().getControl(FUNCTREE);
    // The old subtree under the root is deleted before the filtered nodes are added, so repeated
    // searches do not stack their results.
    treeView.deleteNode(rootNode.getId());
    treeView.expand(rootNode.getId());
    // 过滤节点
    FormulaTreeNodeUtils.loadTreeNodeItemList(findNodeItems).ifPresent(treeView::addNodes);
  }

  /**
   * 根据节点id在缓存中查找函数
   *
   * @param id
   * @return
   */
  private FunctionItem findFuncById(String id) {
    // A null node id cannot match any item, so the lookup is skipped.
    if (id == null) {
      return null;
    }
    List<FunctionItem> result = getFunctionItemCache();
    // Event node ids arrive as Objects, so both sides are compared as strings; null entries are
    // skipped and the first match wins.
    Optional<FunctionItem> functionItem = result.stream()
        .filter(Objects::nonNull)
        .filter(func -> id.equals(String.valueOf(func.getId())))
        .findFirst();
    return functionItem.orElse(null);
  }

  /**
   * 从页面缓存读取函数节点列表
   *
   * @return List<FunctionItem>
   */
  private List<FunctionItem> getFunctionItemCache() {
    HRPageCache pageCache = new HRPageCache(this.getView());
    // A missing key yields an empty list, so clicks and searches before beforeBindData find
    // nothing instead of failing.
    List list = pageCache.get(CACHE_KEY_FUNC_NODE_LIST, List.class);
    if (list == null) {
      return Lists.newArrayListWithExpectedSize(0);
    }

    List<FunctionItem> treeNodeItems = Lists.newArrayListWithExpectedSize(list.size());
    // The list is read without an element type, so each element is serialized to JSON and parsed
    // back as a FunctionItem.
    for (Object obj : list) {
      treeNodeItems.add(JSONObject.parseObject(SerializationUtils.toJsonString(obj), FunctionItem.class));
    }
    return treeNodeItems;
  }

  /**
   * 将函数节点列表写入页面缓存
   *
   * @param treeNodeItems
   */
  private void updateCache(List<TreeNodeItem> treeNodeItems) {
    HRPageCache pageCache = new HRPageCache(this.getPageCache());
    // Overwrites any earlier list under the same key; getFunctionItemCache reads it back through
    // the view.
    pageCache.put(CACHE_KEY_FUNC_NODE_LIST, treeNodeItems);
  }
}
