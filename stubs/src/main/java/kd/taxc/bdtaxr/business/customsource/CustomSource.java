// Tax-base module replacement: a custom data source (store entity tctb_custom_datasource: name =
// the entity, subname = its entry, entryentity rows: fieldname, fieldsubname and one of the flags
// orgstate, datastate, yearstate, accessmapstate) with the values a query sets on its fields.
package kd.taxc.bdtaxr.business.customsource;

import java.util.ArrayList;
import java.util.List;

public class CustomSource {

    private String entityname;
    private String subname;
    private String selectKey;
    private String selectKeyEntity;
    private EntityField orgstate;
    private EntityField datastate;
    private EntityField yearstate;
    private EntityField accessmapstate;
    private final List<EntityField> accessmapFields = new ArrayList<>();

    public CustomSource(String entityname, String subname) {
        this.entityname = entityname;
        this.subname = subname;
    }

    /** Puts the field under its flag. */
    public void addField(String state, EntityField field) {
        switch (state) {
            case "orgstate":
                orgstate = field;
                break;
            case "datastate":
                datastate = field;
                break;
            case "yearstate":
                yearstate = field;
                break;
            default:
                accessmapstate = accessmapstate == null ? field : accessmapstate;
                accessmapFields.add(field);
        }
    }

    public String getEntityname() {
        return entityname;
    }

    public String getSubname() {
        return subname;
    }

    public String getSelectKey() {
        return selectKey;
    }

    public void setSelectKey(String selectKey) {
        this.selectKey = selectKey;
    }

    public String getSelectKeyEntity() {
        return selectKeyEntity;
    }

    public void setSelectKeyEntity(String selectKeyEntity) {
        this.selectKeyEntity = selectKeyEntity;
    }

    public EntityField getOrgstate() {
        return orgstate;
    }

    public EntityField getDatastate() {
        return datastate;
    }

    public EntityField getYearstate() {
        return yearstate;
    }

    public EntityField getAccessmapstate() {
        return accessmapstate;
    }

    public List<EntityField> getAllAccessmapFiled() {
        return accessmapFields;
    }

    /** A field of the source (fieldsubname: the entity or entry it lies on) and the value set on it. */
    public static class EntityField {

        private String fieldname;
        private final String fieldsubname;
        private Object value;

        public EntityField(String fieldname, String fieldsubname) {
            this.fieldname = fieldname;
            this.fieldsubname = fieldsubname;
        }

        public String getFieldname() {
            return fieldname;
        }

        public void setFieldname(String fieldname) {
            this.fieldname = fieldname;
        }

        public String getFieldsubname() {
            return fieldsubname;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
