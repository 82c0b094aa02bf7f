// Stand-in for the host platform's AbstractValidator: checks the operation's data entities and
// records its messages; an Error or FatalError stops the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    /** The operation's metadata; here only its "key". */
    protected Map<String, Object> operateMeta = new HashMap<>();
    private final List<ValidationMessage> messages = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        operateMeta.put("key", operateKey);
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type; here the same as its key (save, enable, disable, ...). */
    public String getOperateType() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new ValidationMessage(dataEntity, message, level));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public List<ValidationMessage> getMessages() {
        return messages;
    }

    /** One message of a validator, with the entity and level it was given. */
    public static class ValidationMessage {
        private final ExtendedDataEntity dataEntity;
        private final String message;
        private final ErrorLevel level;

        ValidationMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
            this.dataEntity = dataEntity;
            this.message = message;
            this.level = level;
        }

        public ExtendedDataEntity getDataEntity() {
            return dataEntity;
        }

        public String getMessage() {
            return message;
        }

        public ErrorLevel getLevel() {
            return level;
        }
    }
}
