/*
 * Operation plugin that creates a ScriptletService before the operation transaction, builds the
 * scriptlet tree and fetches three fragments by fixed id, discarding both results, then prints an
 * empty line.
 */
package kd.bos.kingscript.scriptlet;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.kingscript.scriptlet.ScriptletService;

public class ScriptServiceImplTest extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        ScriptletService scriptletService = ScriptletService.create();

        scriptletService.getCodeEditorFragmentTree();

        scriptletService.getCodeEditorFragment(new String[] {"1908801785901771776", "1908810025058331648",
            "1910827762752881664"});

        System.out.println();
    }
}
