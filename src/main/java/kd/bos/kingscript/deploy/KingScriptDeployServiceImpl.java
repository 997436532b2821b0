/*
 * Deploys a KingScript metadata package from the first file in the list only. The file bytes are
 * decrypted to UTF-8 script text and deployed through MetaDeploy under the file's app group. The
 * same text is then parsed to read the first script record's class name and modify date, which
 * become that class's version in ScriptVersionManager. An empty list returns the default result.
 * Any exception marks the result failed and stores the message and stack trace.
 */
package kd.bos.kingscript.deploy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.deploy.DeployParameter;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

public class KingScriptDeployServiceImpl implements IMetadataDeployService {

    private static final String CLASSNAME = "classname";
    /**
     * Includes milliseconds so the format-and-parse round trip keeps millisecond precision.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public MetadataDeployResult deploy(List<MetadataDeployFile> fileList) {
        MetadataDeployResult deployResult = new MetadataDeployResult();
        if (fileList.size() > 0) {
            try {
                // 获取脚本内容
                MetadataDeployFile deployFile = fileList.get(0);
                byte[] decrypt = MetaCryptoUtil.decrypt(deployFile.getContentBytes());
                String decryptContent = new String(decrypt, StandardCharsets.UTF_8);

                // 调用部署接口部署脚本
                DeployParameter param = new DeployParameter();
                param.setAppGroup(deployFile.getAppGroup());
                MetaDeploy metaDeploy = new MetaDeploy(param);
                // Deployment runs before versioning, so a deploy that throws leaves the version
                // unchanged.
                metaDeploy.deployScript(decryptContent);

                // 从设计期数据中获取类名和修改时间，将脚本版本设为脚本修改时间的时间戳
                DeployScript deployNew = DeployScript.create(decryptContent);
                List<DynamicObject> designDatas = deployNew.getScripts();
                // 获取脚本类名和脚本版本(利用脚本修改时间来标记脚本内容版本)
                if (!designDatas.isEmpty()) {
                    DynamicObject obj = designDatas.get(0);
                    String className = obj.getString(CLASSNAME);
                    if (StringUtils.isNotBlank(className)) {
                        Date modifyDate = obj.getDate("modifydate");
                        // The current time is used as the version when the record has no modify
                        // date.
                        long version = System.currentTimeMillis();
                        if (modifyDate != null) {
                            // Formatting and reparsing with the same pattern yields the modify
                            // date as epoch milliseconds.
                            version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
                        }
                        // The version is stored as a decimal string of those milliseconds.
                        ScriptVersionManager.setVersion(className, String.valueOf(version), null);
                    }
                }
            } catch (Exception e) {
                // 处理部署脚本异常
                deployResult.setSuccess(false);
                deployResult.setErrorInfo(e.getMessage());
                StringWriter sw = new StringWriter();
                // The full stack trace is captured as text for the result log.
                e.printStackTrace(new PrintWriter(sw));
                deployResult.setLog(sw.toString());
            }
        }

        return deployResult;
    }
}
