/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.labelandreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * Field trees of entities, built from their metadata. An entity's tree has the entity as root
 * (number = alias); under it its fields, entries (with their fields) and base data references
 * (with id, number and name). A field's alias is "entityAlias.path", e.g. "emp.org.name".
 */
public class FieldDefineService {

    private boolean setComplexType;

    private boolean showHRPersonQuery;

    public void setSetComplexType(boolean setComplexType) {
        this.setComplexType = setComplexType;
    }

    public void setShowHRPersonQuery(boolean showHRPersonQuery) {
        this.showHRPersonQuery = showHRPersonQuery;
    }

    /** The business applications, one data source group each. */
    public List<DataSourceCloudBo> getDataSourceTree() {
        List<DataSourceCloudBo> clouds = new ArrayList<>();
        for (DynamicObject app : new HRBaseServiceHelper("bos_devportal_bizapp").queryOriginalArray("id,number,name", new QFilter[0])) {
            DataSourceCloudBo cloud = new DataSourceCloudBo();
            cloud.setId(String.valueOf(app.get("id")));
            cloud.setNumber(String.valueOf(app.get("number")));
            cloud.setName(text(app.get("name")));
            clouds.add(cloud);
        }
        return clouds;
    }

    /** The entities that may be added to a query: number and name of each known entity. */
    public List<Map<String, Object>> getAllEntities(List<DataSourceCloudBo> clouds) {
        List<Map<String, Object>> entities = new ArrayList<>();
        for (MainEntityType type : EntityMetadataCache.getAllDataEntityTypes()) {
            Map<String, Object> entity = new HashMap<>();
            entity.put("number", type.getName());
            entity.put("name", text(type.getDisplayName(), type.getName()));
            entities.add(entity);
        }
        return entities;
    }

    /** The trees of the joined entities; fields chosen in the query are selected, the referenced ones disabled. */
    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities,
            List<? extends QueryFieldCommonBo> queryFields, Set<String> refFieldAliases) {
        Map<String, QueryFieldCommonBo> chosen = new HashMap<>();
        queryFields.forEach(field -> chosen.put(field.getFieldAlias(), field));
        List<FieldTreeNode> trees = new ArrayList<>();
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            boolean main = joinEntity.getLongNumber() == null || "0".equals(joinEntity.getLongNumber());
            FieldTreeNode root = getEntityFiledBo(joinEntity.getEntityNumber(), joinEntity.getEntityAlias(), main, refFieldAliases);
            walk(root, node -> {
                QueryFieldCommonBo field = chosen.get(node.getFieldAlias());
                if (node.getField() && field != null) {
                    node.setSelected(true);
                    if (field.getFieldName() != null) {
                        node.setName(field.getFieldName());
                    }
                }
            });
            trees.add(root);
        }
        return trees;
    }

    /** The field tree of one entity under the alias it has in the query. */
    public FieldTreeNode getEntityFiledBo(String entityNumber, String entityAlias, boolean isMainEntity, Set<String> refFieldAliases) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String entityName = text(type.getDisplayName(), entityNumber);
        FieldTreeNode root = node(entityNumber, entityName, entityAlias, "", entityName);
        root.setNumber(entityAlias);
        root.setFieldAlias(entityAlias);
        root.setChildren(children(type, type, entityNumber, entityName, entityAlias, ""));
        if (refFieldAliases != null) {
            walk(root, node -> node.setDisabled(refFieldAliases.contains(node.getFieldAlias())));
        }
        return root;
    }

    private List<FieldTreeNode> children(MainEntityType main, EntityType type, String entityNumber, String entityName,
            String alias, String prefix) {
        List<IDataEntityProperty> properties = new ArrayList<>(type.getProperties());
        IDataEntityProperty primaryKey = prefix.isEmpty() ? main.getPrimaryKey() : null;
        if (primaryKey != null && properties.stream().noneMatch(p -> p.getName().equals(primaryKey.getName()))) {
            properties.add(0, primaryKey);
        }
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            String path = prefix + property.getName();
            String name = text(property.getDisplayName(), property.getName());
            if (property instanceof EntryProp) {
                FieldTreeNode entry = node(entityNumber, entityName, alias, path, name);
                EntityType entryType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                entry.setChildren(entryType == null ? new ArrayList<>()
                        : children(main, entryType, entityNumber, entityName, alias, path + "."));
                nodes.add(entry);
            } else if (property instanceof BasedataProp) {
                nodes.add(baseData(entityNumber, entityName, alias, path, name, ((BasedataProp) property).getBaseEntityId()));
            } else {
                FieldTreeNode field = field(entityNumber, entityName, alias, path, name, valueType(property.getPropertyType()));
                field.setControlType(controlType(property, field.getValueType()));
                if (property instanceof ComboProp) {
                    field.setEnumEntityNum(entityNumber);
                }
                nodes.add(field);
            }
        }
        return nodes;
    }

    /** A base data reference: a group holding its id, number and name. */
    private FieldTreeNode baseData(String entityNumber, String entityName, String alias, String path, String name, String baseDataNum) {
        FieldTreeNode group = node(entityNumber, entityName, alias, path, name);
        String idType = DataTypeEnum.LONG.getDataTypeKey();
        MainEntityType target = EntityMetadataCache.getDataEntityType(baseDataNum);
        if (target != null && target.getPrimaryKey() != null) {
            idType = valueType(target.getPrimaryKey().getPropertyType());
        }
        List<FieldTreeNode> children = new ArrayList<>();
        children.add(field(entityNumber, entityName, alias, path + ".id", name + ".id", idType));
        children.add(field(entityNumber, entityName, alias, path + ".number", name + ".编码", DataTypeEnum.STRING.getDataTypeKey()));
        children.add(field(entityNumber, entityName, alias, path + ".name", name + ".名称", DataTypeEnum.LOCALESTRING.getDataTypeKey()));
        for (FieldTreeNode child : children) {
            child.setBaseDataNum(baseDataNum);
            child.setBaseDataIdType(idType);
            child.setControlType(FieldControlType.BASEDATA.getValue());
            if (setComplexType) {
                child.setComplexType(AnalyseObjectUtil.getBaseDataType(baseDataNum));
            }
        }
        group.setBaseDataNum(baseDataNum);
        group.setChildren(children);
        return group;
    }

    private FieldTreeNode field(String entityNumber, String entityName, String alias, String path, String name, String valueType) {
        FieldTreeNode field = node(entityNumber, entityName, alias, path, name);
        field.setField(true);
        field.setValueType(valueType);
        if (setComplexType) {
            field.setComplexType(FieldComplexType.NORMAL.getValue());
        }
        return field;
    }

    private static FieldTreeNode node(String entityNumber, String entityName, String alias, String path, String name) {
        FieldTreeNode node = new FieldTreeNode();
        node.setNumber(path);
        node.setName(new LocaleString(name));
        node.setOriginalName(name);
        node.setFieldAlias(alias + "." + path);
        node.setFieldPath(path);
        node.setEntityNumber(entityNumber);
        node.setEntityName(entityName);
        node.setChildren(new ArrayList<>());
        return node;
    }

    private static void walk(FieldTreeNode node, Consumer<FieldTreeNode> action) {
        action.accept(node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> walk(child, action));
        }
    }

    private static String valueType(Class<?> type) {
        DataTypeEnum value = DataTypeEnum.STRING;
        if (type != null && ILocaleString.class.isAssignableFrom(type)) {
            value = DataTypeEnum.LOCALESTRING;
        } else if (type == Integer.class || type == int.class) {
            value = DataTypeEnum.INTEGER;
        } else if (type == Long.class || type == long.class) {
            value = DataTypeEnum.LONG;
        } else if (type == BigDecimal.class) {
            value = DataTypeEnum.BIGDECIMAL;
        } else if (type == Boolean.class || type == boolean.class) {
            value = DataTypeEnum.BOOLEAN;
        } else if (type != null && Date.class.isAssignableFrom(type)) {
            value = DataTypeEnum.DATETIME;
        }
        return value.getDataTypeKey();
    }

    private static String controlType(IDataEntityProperty property, String valueType) {
        if (property instanceof ComboProp) {
            return FieldControlType.COMBO.getValue();
        } else if (property instanceof DateTimeProp) {
            return FieldControlType.DATE_TIME.getValue();
        } else if (property instanceof DateProp) {
            return FieldControlType.DATE.getValue();
        } else if (property instanceof BooleanProp) {
            return FieldControlType.CHECKBOX.getValue();
        } else if (property instanceof DecimalProp) {
            return FieldControlType.DECIMAL.getValue();
        } else if (property instanceof IntegerProp || property instanceof BigIntProp) {
            return FieldControlType.INTEGER.getValue();
        }
        return AnalyseObjectUtil.getControlType(null, valueType);
    }

    private static String text(Object value) {
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value == null ? null : value.toString();
    }

    private static String text(ILocaleString value, String orElse) {
        String text = value == null ? null : value.getLocaleValue();
        return text == null || text.isEmpty() ? orElse : text;
    }
}
