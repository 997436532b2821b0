/*
 * Holds one scriptlet's data for the editor tree: id, name, title, import code, code text and
 * group. Only the code text can change after construction, and ScriptletServiceImpl uses that to
 * fill in code it fetches later.
 */
package kd.bos.kingscript.scriptlet;

public class ScriptletNode {

    private long id;

    private String name;

    private String title;

    private String importCode;

    private String context;

    /**
     * Transient, so Java serialization leaves the group out.
     */
    private transient Object group;

    public ScriptletNode(long id, String name, String title, String importCode, String context, Object group) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.importCode = importCode;
        this.context = context;
        this.group = group;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getImportCode() {
        return importCode;
    }

    public String getContext() {
        return context;
    }

    public Object getGroup() {
        return group;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
