/*
 * Maintains the receiver tags of an early-warning message page: each selected receiver of type
 * prerelation, role, org or user is shown as a small panel holding a name label and a close icon
 * inside that type's container. The selections themselves are kept as JSON lists in the page
 * cache, keyed by the type name. Callers store a type's new list with cacheMsgReceiver, which
 * returns the old one, then call rebuildLabel or buildLabel to delete stale tags and add the new
 * ones. The selected-count label is recomputed from the four cached lists, and
 * clearCacheMsgReceiver empties tags, count and cache together.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;

/**
 * 消息接收对象维护页工具类
 */

@ExcludeFromJacocoGeneratedReport

public class ReceiverPageUtil {

    /**
     * 全量重建所有接收标签
     * @param view
     * @param receiverTypeList
     */
    public static void rebuildAllLabel(IFormView view, List<WarnMessageReceiverType> receiverTypeList) {

        // The receiver containers live on the parent form, so all deleting and building is done
        // against the parent rather than against the calling view.
        IFormView parentView = view.getParentView();
        // 删除原有标签
        delAllReceiverControl(parentView);
        // 生成新的接收对象标签
        buildAllLabel(parentView,receiverTypeList);
        // Changes made to another view's controls reach the client only when sent as a form
        // action, so without this the rebuilt tags would not appear.
        view.sendFormAction(parentView);

    }

    /**
     * 重建某一类型下的接收标签
     * @param view
     * @param parentView
     * @param receiverType
     * @param receivers
     * @param removeItems
     */
    public static void rebuildLabel(IFormView view,IFormView parentView, String receiverType , List<WarnMessageReceiver> receivers , List<String> removeItems){
        // 删除对应类型的接收标签
        delReceiverControl(parentView,receiverType,removeItems);
        //通过缓存生成新的接收标签
        buildLabel(parentView,receiverType,receivers);
        // 更新已选个数
        updateSelCount(parentView);
        // Refreshes the "flexpanelap" control on the parent so the changed containers and count
        // are redrawn before the action is sent.
        parentView.updateView("flexpanelap");
        view.sendFormAction(parentView);
    }

    /**
     * 删除指定的标签后，按新的选择生成该类型的接收标签
     * @param parentView
     * @param receiverType
     * @param receivers
     * @param removeItems
     */
    public static void buildLabel(IFormView parentView, String receiverType, List<WarnMessageReceiver> receivers, List<String> removeItems){
        // 删除原有标签
        delReceiverControl(parentView,receiverType,removeItems);
        // 重建接收标签
        buildLabel(parentView,receiverType,receivers);
    }

    /**
     * Each type's receivers are rendered as buildLabel renders them, so the tags can later be
     * removed by type and id.
     */
    private static void buildAllLabel(IFormView view, List<WarnMessageReceiverType> receiverTypeList) {

        // A null or empty list returns at once, so after rebuildAllLabel's deletion the page is
        // left with no tags at all.
        if(CollectionUtils.isEmpty(receiverTypeList)){
            return;
        }
        // Types are handled in list order, and each one is dispatched by its type string to the
        // private buildLabel.
        for(WarnMessageReceiverType warnMessageReceiverType : receiverTypeList){
            String type = warnMessageReceiverType.getType();
            List<WarnMessageReceiver> receivers = warnMessageReceiverType.getReceivers();
            buildLabel(view, type, receivers);

        }


    }

    /**
     * Adds one tag panel per receiver to the container for the given type; an unknown type string,
     * or a null or empty list, adds nothing.
     */
    private static void buildLabel(IFormView view, String type, List<WarnMessageReceiver> receivers) {
        if(CollectionUtils.isEmpty(receivers)){
            return;
        }
        // Stays null only for an unknown type, in which case no branch runs and nothing is
        // dereferenced.
        Container container = null;
        if("prerelation".equals(type)){
            // 添加关系标签
            container = (Container) view.getControl("prerelationap");
            for(WarnMessageReceiver receiver : receivers){
                // A fresh one-element list is built for every receiver, so each tag is added in
                // its own addControls call.
                List<Map<String, Object>> items = new ArrayList<>();
                // The panel key becomes type + id + "title", e.g. "prerelation" and id 42 give
                // "prerelation42title"; delReceiverControl rebuilds this same key to remove the
                // tag later.
                FlexPanelAp flexPanelAp =  addTitle("prerelation"+receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }
        }else if("role".equals(type)){
            // 添加角色标签
            container = (Container) view.getControl("roleflexpanelap");
            for(WarnMessageReceiver receiver : receivers){
                List<Map<String, Object>> items = new ArrayList<>();
                FlexPanelAp flexPanelAp =  addTitle("role"+receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }
        }else if("org".equals(type)){
            // 添加组织标签
            container = (Container) view.getControl("orgflexpanelap");
            for(WarnMessageReceiver receiver : receivers){
                List<Map<String, Object>> items = new ArrayList<>();
                FlexPanelAp flexPanelAp =  addTitle("org"+receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }
        }else if("user".equals(type)){
            // 添加人员标签
            container = (Container) view.getControl("userflexpanelap");
            for(WarnMessageReceiver receiver : receivers){
                List<Map<String, Object>> items = new ArrayList<>();
                FlexPanelAp flexPanelAp =  addTitle("user"+receiver.getId(), receiver.getName(), null, true);
                items.add(flexPanelAp.createControl());
                container.addControls(items);
            }
        }

    }

    /**
     * 功能：创建接收对象标题面板，面板标识为 panelId + "title"
     * param labelName
     * param labelDescription
     */
    public static FlexPanelAp addTitle(String panelId, String labelName, String labelDescription, boolean hasNotLimit) {
        // The panel is a non-wrapping row with grow 0, so it keeps its fixed 150px width instead
        // of stretching to fill the container.
        FlexPanelAp titlePanel = ReceiverPageUtil.createRowFlexPanelAp(panelId + "title", 0, "row",
                "stretch", false);
        titlePanel.setWidth(new LocaleString(  "150px"));
        titlePanel.setBackColor("#fafafa");
        // 设置样式
        Style style = new Style();
        Border border = new Border();
        // The same 1px light border is applied to all four sides; with the 5px bottom margin it
        // separates stacked tags.
        String borderStyle = "1px_solid_#f1f1f1";
        border.setLeft(borderStyle);
        border.setRight(borderStyle);
        border.setTop(borderStyle);
        border.setBottom(borderStyle);
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setBottom("5px");
        style.setMargin(margin);
        titlePanel.setJustifyContent("flex-start");
        // Adds the name label and the close icon to the panel's items before its alignment and
        // style are set.
        addControlTitle(panelId, labelName, labelDescription, titlePanel, hasNotLimit);
        titlePanel.setAlignItems("center");
        titlePanel.setStyle(style);
        return titlePanel;
    }
    /**
     * 功能：创建控件FlexPanelAp
     * @param flexKey
     * @param grow
     * @param direction
     * @param alignSelf
     * @param isWrap
     * @return
     */
    public static FlexPanelAp createRowFlexPanelAp(String flexKey, Integer grow, String direction,
                                                   String alignSelf, boolean isWrap) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexKey);
        flexPanelAp.setWrap(isWrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf(alignSelf);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * 添加标签条件标题标签
     * @param panelId
     * @param labelName
     * @param labelDescription
     * @param fieldPanel
     */
    private static void addControlTitle(String panelId, String labelName, String labelDescription, FlexPanelAp fieldPanel, boolean hasNotLimit) {
        // For panelId "role42" the icon key is "cbwarnrole42" while the label key is "role42", so
        // a click handler can recover the receiver key by stripping the "cbwarn" prefix.
        String warnVectorApId = "cbwarn" + panelId;
        VectorAp warnVectorAp = new VectorAp();
        warnVectorAp.setId(warnVectorApId);
        warnVectorAp.setKey(warnVectorApId);
        warnVectorAp.setNeedHoverClass(false);
        // The icon is drawn from a font class, not an image, and a 4px right margin keeps it off
        // the panel edge.
        warnVectorAp.setfontClass("kdfont kdfont-guanbi8");
        warnVectorAp.setStyle(new Style() {
            {
                setMargin(new Margin() {
                    {
                        setRight("4px");
                    }
                });
            }
        });
        LabelAp titleLabel = new LabelAp();
        // The label shares the panel id exactly, without the "title" suffix, so it is distinct
        // from its enclosing panel's key.
        String labelId = panelId ;
        titleLabel.setId(labelId);
        titleLabel.setKey(labelId);
        titleLabel.setName(new LocaleString(labelName));
        titleLabel.setForeColor("#666");
        titleLabel.setFontSize(12);
        titleLabel.setTextAlign("left");
        titleLabel.setWidth(new LocaleString("150px"));
        // Only a non-empty description produces a hover tooltip; buildLabel always passes null, so
        // its tags take the padding branch instead.
        if (HRStringUtils.isNotEmpty(labelDescription)) {
            titleLabel.setCtlTips(new Tips() {
                private static final long serialVersionUID = -4763251004308201843L;
                {
                    setType("text");
                    setContent(new LocaleString(labelDescription));
                }
            });
        } else {
            fieldPanel.setStyle(new Style() {
                {
                    setPadding(new Padding() {
                        {
                            setRight("16px");
                        }
                    });
                }
            });
        }
        // Items are added label first and icon second, which fixes their left-to-right order in
        // the row.
        fieldPanel.getItems().add(titleLabel);
        fieldPanel.getItems().add(warnVectorAp);
    }

    /**
     * 删除全部接收对象标签
     * @param view
     */
    private static void delAllReceiverControl(IFormView view){
        Container preRelContainer = (Container) view.getControl("prerelationap");
        // The keys of every current child are collected so the whole container is emptied, whether
        // or not those children came from buildLabel.
        String[] preRelItems = preRelContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        preRelContainer.deleteControls(preRelItems);

        Container roleContainer = (Container) view.getControl("roleflexpanelap");
        String[] roleItems = roleContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        roleContainer.deleteControls(roleItems);

        Container orgContainer = (Container) view.getControl("orgflexpanelap");
        String[] orgItems = orgContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        orgContainer.deleteControls(orgItems);

        Container userContainer = (Container) view.getControl("userflexpanelap");
        String[] userItems = userContainer.getItems().stream().map(it -> it.getKey()).toArray(String[]::new);
        userContainer.deleteControls(userItems);

        // The action is sent to this view's own parent, one level above the form whose containers
        // were just emptied.
        view.sendFormAction(view.getParentView());
    }


    /**
     * 删除对应类型下要删除的接收对象标签
     * @param view
     * @param type
     * @param removeItems
     */
    private static void delReceiverControl(IFormView view,String type,List<String> removeItems){

        // An unknown type falls through every branch and deletes nothing; for the four known types
        // a null removeItems throws NullPointerException when streamed.
        if("prerelation".equals(type)){
            Container preRelContainer = (Container) view.getControl("prerelationap");
            // Items arrive as type + id, e.g. "user7", and the "title" suffix turns them into the
            // panel key "user7title" that buildLabel created.
            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] preRelItems = collect.stream().toArray(String[]::new);
            preRelContainer.deleteControls(preRelItems);
            Container flexPanel = (Container) view.getControl("advconap");
            // After deletion the type's surrounding panel is forced open so the remaining tags are
            // visible.
            flexPanel.setCollapse(false);
        }else if("role".equals(type)){
            Container roleContainer = (Container) view.getControl("roleflexpanelap");
            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] roleItems = collect.stream().toArray(String[]::new);
            roleContainer.deleteControls(roleItems);
            Container flexPanel = (Container) view.getControl("roleadvconap");
            flexPanel.setCollapse(false);
        }else if("org".equals(type)){
            Container orgContainer = (Container) view.getControl("orgflexpanelap");
            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] orgItems = collect.stream().toArray(String[]::new);
            orgContainer.deleteControls(orgItems);
            Container flexPanel = (Container) view.getControl("orgadvconap");
            flexPanel.setCollapse(false);
        }else if("user".equals(type)){
            Container userContainer = (Container) view.getControl("userflexpanelap");
            List<String> collect = removeItems.stream().map(it -> it + "title").collect(Collectors.toList());
            String[] userItems = collect.stream().toArray(String[]::new);
            userContainer.deleteControls(userItems);
            Container flexPanel = (Container) view.getControl("useradvconap");
            flexPanel.setCollapse(false);
        }

    }

    /**
     * 从缓存中获取对应类型的接收对象
     * @param view
     * @param receiverType
     * @return
     */
    public static List<WarnMessageReceiver> getMessageReceiverByType(IFormView view ,String receiverType){

        // The page cache holds each type's receivers as a JSON string under the bare type name,
        // for example "role".
        String json = view.getPageCache().get(receiverType);
        List<WarnMessageReceiver> receivers = Lists.newArrayListWithCapacity(16);
        // A missing or empty entry, including the "" written by clearCacheMsgReceiver, yields the
        // new empty list, so callers never get null from this branch.
        if (!StringUtils.isEmpty(json)) {
            receivers = SerializationUtils.fromJsonStringToList(json, WarnMessageReceiver.class);
        }
        return receivers;
    }

    /**
     * 缓存新的接收对象列表，并返回原先缓存的接收对象
     * @param view
     **/
    public static List<WarnMessageReceiver> cacheMsgReceiver(IFormView view ,String receiverType, List<WarnMessageReceiver> receivers){

        // The old list is read before the put below overwrites it, which is what lets callers diff
        // old and new selections.
        String json = view.getPageCache().get(receiverType);
        List<WarnMessageReceiver> oldReceivers = Lists.newArrayListWithCapacity(16);
        if (!StringUtils.isEmpty(json)) {
            oldReceivers = SerializationUtils.fromJsonStringToList(json, WarnMessageReceiver.class);
        }
        // 缓存新生成的标签列表
        view.getPageCache().put(receiverType, SerializationUtils.toJsonString(receivers));
        return oldReceivers;
    }

    public static void putTabPageIdToCache(IFormView formView, String tab, String tabPageId){
        // The key is the tab name plus "tabPageId", e.g. tab "role" is stored as "roletabPageId";
        // getTabView reads the same key.
        formView.getPageCache().put(tab+"tabPageId",tabPageId);
    }
    public static IFormView getTabView(IFormView parentView,String tab){
        // Works only after putTabPageIdToCache has stored the page id for this tab in the same
        // view's cache.
        return parentView.getViewNoPlugin(parentView.getPageCache().get(tab+"tabPageId"));
    }
    /**
     * 更新已选数量
     * @param view
     */
    public static void updateSelCount(IFormView view) {
        // The count is read from the page cache of the view passed in, so receivers must already
        // be cached there before this is called.
        Label labelAp = (Label) view.getControl("labelap1");
        int count = getCount(view);
        // The localized template has one placeholder, so with 2 cached roles and 3 cached users
        // the label reads "已选(5)".
        String receiverCount = String.format(ResManager.loadKDString("已选(%s)","ReceiverPageUtil_0","hrmp-hrcs-warn-formplugin"),count);
        labelAp.setText(receiverCount);
    }


    /**
     * Sums the sizes of the four cached lists; a type with no cache entry adds 0.
     */
    private static int getCount(IFormView view) {
        List<WarnMessageReceiver> preRelReceivers = getMessageReceiverByType(view,"prerelation");
        List<WarnMessageReceiver> roleReceivers = getMessageReceiverByType(view,"role");
        List<WarnMessageReceiver> orgReceivers = getMessageReceiverByType(view,"org");
        List<WarnMessageReceiver> userReceivers = getMessageReceiverByType(view,"user");
        return preRelReceivers.size() + roleReceivers.size() + orgReceivers.size() + userReceivers.size();
    }

    /**
     * 清空缓存的接收对象,更新标签，更新已选数量
     * @param view
     */
    public static void clearCacheMsgReceiver(IFormView view){

        //清除关系类接受对象标签
        List<WarnMessageReceiver> messageReceiverByType = ReceiverPageUtil.getMessageReceiverByType(view, "prerelation");
        // Tag panel keys are built here as the type prefix plus the receiver id as written, and
        // delReceiverControl then adds "title", as buildLabel named the panels.
        List<String> oldReceiverIds = messageReceiverByType.stream().map(it->"prerelation"+it.getId()).collect(Collectors.toList());
        // Tags are deleted while their ids are still in the cache, which must happen before the
        // cache entries are emptied further down.
        ReceiverPageUtil.delReceiverControl(view, "prerelation",oldReceiverIds);
        // 清除角色类接受对象标签
        List<WarnMessageReceiver> roleType = ReceiverPageUtil.getMessageReceiverByType(view, "role");
        List<String> oldRoleReceiverIds = roleType.stream().map(it->"role"+it.getId()).collect(Collectors.toList());
        ReceiverPageUtil.delReceiverControl(view, "role",oldRoleReceiverIds);
        //清除组织类接受对象标签
        List<WarnMessageReceiver> orgType = ReceiverPageUtil.getMessageReceiverByType(view, "org");
        List<String> oldOrgReceiverIds = orgType.stream().map(it->"org"+it.getId()).collect(Collectors.toList());
        ReceiverPageUtil.delReceiverControl(view, "org",oldOrgReceiverIds);
        //清除人员类接受对象标签
        List<WarnMessageReceiver> userType = ReceiverPageUtil.getMessageReceiverByType(view, "user");
        List<String> oldUserReceiverIds = userType.stream().map(it->"user"+it.getId()).collect(Collectors.toList());
        ReceiverPageUtil.delReceiverControl(view, "user",oldUserReceiverIds);
        // 更新已选中个数
        Label labelAp = (Label) view.getControl("labelap1");
        // The count is set to 0 directly instead of calling updateSelCount, since the cache has
        // not been cleared yet at this point.
        int count = 0;
        String receiverCount = String.format(ResManager.loadKDString("已选(%s)","ReceiverPageUtil_0","hrmp-hrcs-warn-formplugin"),count);
        labelAp.setText(receiverCount);
        // Empty strings, not removed keys, are written, and getMessageReceiverByType reads them
        // back as empty lists.
        view.getPageCache().put("prerelation","");
        view.getPageCache().put("role","");
        view.getPageCache().put("org","");
        view.getPageCache().put("user","");
        Tab tab = (Tab)view.getControl("tabap");
        // Switches the tab control back to the "tabpageap" page as part of the reset.
        tab.activeTab("tabpageap");
        EntryGrid entryGrid = view.getControl("entryentity_rc");
        // Passing an empty index array clears every row selection in the receiver grid.
        entryGrid.selectRows(new int[]{}, 0);
    }


}
