/*
 * Serves the code editor's scriptlet library. The tree call loads enabled scriptlets and all
 * scriptlet groups from cache and registers every group by id under a synthetic root "All" with id
 * 0. It then links groups to their parents, hangs each scriptlet under its group, fills in code
 * for scriptlets that have import code, and converts the result into JSON nodes. The fragment call
 * loads full scriptlet records by id and returns each id with its code, and the tree build reuses
 * it.
 */
package kd.bos.kingscript.scriptlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.scriptlet.ScriptletInfoJson;
import kd.sdk.kingscript.scriptlet.ScriptletService;
import kd.sdk.kingscript.scriptlet.ScriptletTreeJson;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ScriptletServiceImpl extends ScriptletService {

    @Override
    public List<ScriptletTreeJson> getCodeEditorFragmentTree() {
        QFilter scriptletQFilter = new QFilter("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> bosScriptletGroups =
            BusinessDataServiceHelper.loadFromCache("bos_scriptlet_group", "id," + " name, parent",
                null);
        Map<Object, DynamicObject> bosScriptlets =
            BusinessDataServiceHelper.loadFromCache("bos_scriptlet",
                "id," + " name, script_title, script_import_code," + " group",
                scriptletQFilter.toArray());

        // The root has id 0, and groups without a parent and scriptlets without a group are
        // attached to it.
        List<ScriptletTree> tops = new ArrayList<>(1);
        tops.add(new ScriptletTree(0, "All", null));

        Map<Long, ScriptletTree> record = new HashMap<>();

        // 构造目录树
        buildTree(bosScriptletGroups, tops, record);

        // 构造目录树节点
        buildNode(bosScriptlets, record);

        // 返回结构
        return convertJsons(tops);
    }

    @Override
    public List<ScriptletInfoJson> getCodeEditorFragment(String[] ids) {
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        // Long.valueOf throws NumberFormatException for an id that is not a number.
        Long[] pkIds = Arrays.stream(ids).map(Long::valueOf).toArray(x -> new Long[ids.length]);
        Map<Object, DynamicObject> bosScriptlets = BusinessDataServiceHelper.loadFromCache(pkIds, "bos_scriptlet");
        if (bosScriptlets == null) {
            return Collections.emptyList();
        }
        List<ScriptletInfoJson> result = new ArrayList<>(ids.length);
        // Results follow the iteration order of the loaded map, which may differ from the order of
        // ids.
        for (DynamicObject value : bosScriptlets.values()) {
            ScriptletNode scriptletNode = convertNode(value);
            // The id goes back as a string, and the data is the context read by convertNode, which
            // is empty when the loaded record lacks script_context_tag.
            ScriptletInfoJson json = new ScriptletInfoJson("" + scriptletNode.getId(), scriptletNode.getContext());
            result.add(json);
        }
        return result;
    }

    /**
     * 功能描述 组装目录树
     */
    private void buildTree(Map<Object, DynamicObject> bosScriptletGroups, List<ScriptletTree> tops,
        Map<Long, ScriptletTree> record) {
        // record holds the root and every group before any linking happens, so a child finds its
        // parent whatever order the groups come in.
        for (ScriptletTree top : tops) {
            record.put(top.getId(), top);
        }
        for (DynamicObject bosScriptletGroup : bosScriptletGroups.values()) {
            ScriptletTree scriptletTree = convertTree(bosScriptletGroup);
            record.put(scriptletTree.getId(), scriptletTree);
        }
        // 树结构组装
        for (ScriptletTree scriptletTree : record.values()) {
            if (scriptletTree.getId() == 0) {
                continue;
            }
            // The parent defaults to the root; otherwise the parent's primary key looks up the
            // group already registered in record.
            ScriptletTree parentTree = record.get(0L);
            if (scriptletTree.getParent() != null) {
                parentTree = record.get(((DynamicObject)scriptletTree.getParent()).getPkValue());
            }
            parentTree.addChildTree(scriptletTree);
        }
    }

    /**
     * 功能描述 组装目录树节点
     */
    private void buildNode(Map<Object, DynamicObject> bosScriptlets, Map<Long, ScriptletTree> recordTrees) {
        List<ScriptletNode> recordNodes = new ArrayList<>(bosScriptlets.size());
        for (DynamicObject bosScriptlet : bosScriptlets.values()) {
            ScriptletNode scriptletNode = convertNode(bosScriptlet);
            recordNodes.add(scriptletNode);
            // 树结构组装
            Object pkId = 0L;
            if (scriptletNode.getGroup() != null) {
                pkId = ((DynamicObject)scriptletNode.getGroup()).getPkValue();
            }
            ScriptletTree scriptletTree = recordTrees.get(pkId);
            scriptletTree.addChildNode(scriptletNode);
        }

        // Runs after every node is attached, since the code is set on the same node objects the
        // tree already references.
        tryAppendCodeToScriptNode(recordNodes);
    }

    /**
     * 为带导入代码的节点补充代码内容
     * @param recordNodes
     */
    private void tryAppendCodeToScriptNode(List<ScriptletNode> recordNodes) {
        if (CollectionUtils.isEmpty(recordNodes)) {
            return;
        }
        // Only nodes with non-blank import code are fetched again; for example, three nodes where
        // one has import code give a one-element id array.
        String[] nodeIds = recordNodes.stream()
            .filter(node -> StringUtils.isNotBlank(node.getImportCode()))
            .map(node -> String.valueOf(node.getId()))
            .toArray(String[]::new);
        List<ScriptletInfoJson> scriptletInfoJsons = getCodeEditorFragment(nodeIds);
        if (CollectionUtils.isEmpty(recordNodes)) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two results share an id.
        Map<String, String> nodeIdCodes =
            scriptletInfoJsons.stream().collect(Collectors.toMap(ScriptletInfoJson::getId, ScriptletInfoJson::getData));
        for (ScriptletNode recordNode : recordNodes) {
            String code = nodeIdCodes.get(String.valueOf(recordNode.getId()));
            // A blank code leaves the node's context as it was.
            if (StringUtils.isNotBlank(code)) {
                recordNode.setContext(code);
            }
        }
    }

    private ScriptletTree convertTree(DynamicObject dynamicObject) {
        // The cast requires the primary key to be a Long; any other type throws
        // ClassCastException.
        long id = (long)dynamicObject.getPkValue();
        String name = dynamicObject.getString("name");
        Object parent = dynamicObject.get("parent");
        return new ScriptletTree(id, name, parent);
    }

    private ScriptletNode convertNode(DynamicObject dynamicObject) {
        long id = (long)dynamicObject.getPkValue();
        String name = dynamicObject.getString("name");
        String title = dynamicObject.getString("script_title");
        String importCode = dynamicObject.getString("script_import_code");
        Object group = dynamicObject.get("group");
        String context = "";
        // The tree query's field list does not name script_context_tag, so context is read only
        // when the loaded record has that property and is otherwise empty.
        if (dynamicObject.containsProperty("script_context_tag")) {
            context = dynamicObject.getString("script_context_tag");
        }
        return new ScriptletNode(id, name, title, importCode, context, group);
    }

    private List<ScriptletTreeJson> convertJsons(List<ScriptletTree> scriptletTrees) {
        List<ScriptletTreeJson> scriptletTreeJsons = new ArrayList<>(scriptletTrees.size());
        for (ScriptletTree scriptletTree : scriptletTrees) {
            ScriptletTreeJson scriptletTreeJson = convertJson(scriptletTree);
            scriptletTreeJsons.add(scriptletTreeJson);
            recursionJsonChild(scriptletTreeJson, scriptletTree.getTrees(), scriptletTree.getNodes());
        }
        return scriptletTreeJsons;
    }

    private static ScriptletTreeJson convertJson(ScriptletTree tree) {
        // Groups get type 0 and no import code, while scriptlets get type 1.
        return new ScriptletTreeJson("" + tree.getId(), tree.getName(), "", 0);
    }

    private static ScriptletTreeJson convertJson(ScriptletNode node) {
        ScriptletTreeJson scriptletTreeJson =
            new ScriptletTreeJson("" + node.getId(), node.getName(), node.getImportCode(), 1);
        // When the context is blank, the code field stays as the constructor left it.
        if (StringUtils.isNotBlank(node.getContext())) {
            scriptletTreeJson.setCode(node.getContext());
        }
        return scriptletTreeJson;
    }

    /**
     * 功能描述 递归描述子元素
     *
     * @param scriptletTreeJson
     * @param trees
     * @param nodes
     */
    private void recursionJsonChild(ScriptletTreeJson scriptletTreeJson, List<ScriptletTree> trees,
        List<ScriptletNode> nodes) {
        // Child groups are added before scriptlets, and the walk recurses depth-first into each
        // group.
        for (ScriptletTree tree : trees) {
            ScriptletTreeJson treeJson = convertJson(tree);
            scriptletTreeJson.addChild(treeJson);
            recursionJsonChild(treeJson, tree.getTrees(), tree.getNodes());
        }
        for (ScriptletNode node : nodes) {
            ScriptletTreeJson treeJson = convertJson(node);
            scriptletTreeJson.addChild(treeJson);
        }
    }

}
