package tokens.versionx.tokens.Model;

/**
 * One group of a business, as read from Firebase: its key and its name.
 */
public class Groups {

    String groupId;
    String groupName;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
