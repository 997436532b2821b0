/*
 * Exposes two OpenAPI endpoints that export KingScript metadata for publishing. publishXML picks
 * script ids by app number or by script path, turns each loaded script into a deploy file and
 * keeps only non-blank .ksc files. Their contents are encrypted, written into a folder tree under
 * the user home, zipped under a named lock and uploaded to the temp file cache, and the caller
 * gets the session-encrypted URL. publishDynpluginXML exports dynamic plugins by number and then
 * their bindings, each through a CustomMetaDeploy, and returns the encrypted URLs. Any temporary
 * folder or zip the upload step created is deleted in its finally block.
 */
package kd.bos.kingscript.openapi.development;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.util.ZipDirectory;
import kd.bos.metadata.deploy.CustomMetaDeploy;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.DeployScriptBinder;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta_Lang;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta_Lang;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;
import kd.sdk.kingscript.log.Logs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * kingscript发布服务
 */
@ApiController(value = "kingscript-publish", desc = "kingscript脚本-发布")
public class PublishService {

    private static final Logger logger = Logs.getLogger();

    private static final String UPPER_CASE_NUMBER = "Number";

    /**
     * 发布xml元数据文件
     *
     * @param type    类型:0-按应用 1-按脚本
     * @param appId   应用标识
     * @param scripts 脚本路径
     * @return 下载的URL地址
     * @throws IOException io
     */
    @SuppressWarnings("all")
    @ApiPostMapping("kingscript/dev/publish/xml")
    public CustomApiResult<String> publishXML(@ApiParam(value = "类型:0-按应用 1-按脚本", required = true) int type,
                                              @ApiParam("应用标识") String appId,
                                              @ApiParam("脚本路径") List<String> scripts) throws IOException {
        // 根据不同类型查询需要导出的脚本id
        List<String> scriptIds = new ArrayList<>();
        if (type == 0) {
            // 按应用
            scriptIds = ScriptDBHelper.loadPrimaryScriptByBizAppId(convertPkIdByApp(appId));
        }
        if (type == 1) {
            // 按脚本
            scriptIds = ScriptDBHelper.loadPrimaryScriptByPaths(scripts);
        }
        if (CollectionUtils.isEmpty(scriptIds)) {
            return CustomApiResult.fail("-1", "No scripts found !");
        }
        // 使用DeployScript进行导出
        List<DeployFile> deployFileList = new ArrayList<>(10);
        DynamicObject[] objects = BusinessDataReader.load(scriptIds.toArray(new String[0]),
                EntityMetadataCache.getDataEntityType(DeployScriptBinder.class.getResource("/SystemEntity/ScriptEntity.xml")), false);
        for (DynamicObject o : objects) {
            DeployScript deploy = new DeployScript();
            String enginetype = o.getString("enginetype");
            String suffix = "1".equals(enginetype)?".ksc":".ks";
            deploy.getScripts().add(o);
            // The number is lowercased, so numbers differing only by case, such as "Demo" and
            // "demo", both become "demo.ksc" and are told apart by getUniqueFileName.
            deployFileList.add(deploy.toDeployFile(o.getString(UPPER_CASE_NUMBER).toLowerCase() + suffix));
        }

        // Holds the names already taken, so getUniqueFileName can detect clashes; it gets the same
        // keys as filePathXmls.
        Map<String, String> tempMap = new HashMap<>();
        // 只导出非空的ksc文件，内容加密后保存
        Map<String, byte[]> filePathXmls = new HashMap<>();
        deployFileList.forEach(deployFile -> {
            String fileName = deployFile.getFileName();
            String uniqueFileName = getUniqueFileName(tempMap, fileName);
            String fileContent = deployFile.getFileContent();
            if (StringUtils.isNotBlank(fileContent) && StringUtils.endsWith(fileName, ".ksc")) {
                // Only the encrypted bytes go into the archive; the plain text kept in tempMap is
                // used solely for its keys.
                byte[] fileBytes = MetaCryptoUtil.encrypt(fileContent.getBytes(StandardCharsets.UTF_8));
                tempMap.put(uniqueFileName, fileContent);
                filePathXmls.put(uniqueFileName, fileBytes);
            }
        });

        // A blank or unknown appId, or a lock not acquired, gives an empty URL: no archive was built.
        String zipUrl = this.createZipAndUpload(filePathXmls, appId);
        if (StringUtils.isEmpty(zipUrl)) {
            return CustomApiResult.fail("-1", "No archive was built for app: " + appId);
        }
        // The URL is passed through session encryption before it is returned to the client.
        zipUrl = EncreptSessionUtils.encryptSession(zipUrl);
        return CustomApiResult.success(zipUrl);
    }

    /**
     * Appends "(index)" before the extension until the name is free, building on the last attempt:
     * with "a.ksc" and "a(1).ksc" both taken, "a.ksc" becomes "a(1).ksc" and then "a(1)(2).ksc".
     * The name must contain a dot, or lastIndexOf gives -1 and substring throws.
     */
    private String getUniqueFileName(Map<String, String> filePathXmls, String originFileName) {
        int index = 1;
        String fileName = originFileName;
        while (filePathXmls.containsKey(fileName)) {
            int dotIndex = fileName.lastIndexOf('.');
            String name = fileName.substring(0, dotIndex);
            String extension = fileName.substring(dotIndex);
            fileName = name + "(" + index + ")" + extension;
            index++;
        }
        return fileName;
    }

    /**
     * 发布动态插件元数据文件
     *
     * @param scripts 脚本路径 
     */
    @ApiPostMapping("kingscript/dev/publish/dynplugxml")
    public CustomApiResult<List<String>> publishDynpluginXML(@ApiParam("脚本路径") List<String> scripts) {
    	// At most two URLs are added, the plugin export first and the binding export second; when
    	// no plugin matches, the list stays empty and the call still succeeds.
    	List<String> fileUrls = new ArrayList<String>(2);
    	// step1 -- 导出动态插件主表
    	DynamicObject[] dynamicPlugins = BusinessDataServiceHelper.load("bos_dynplugin",
    			"number",new QFilter("number", "in", scripts).toArray());
    	if(dynamicPlugins != null && dynamicPlugins.length > 0) {
    		List<String> dynamicPluginIds = Arrays.stream(dynamicPlugins).map(x -> x.getPkValue().toString()).collect(Collectors.toList());
    		CustomMetaDeploy dynamicPluginMetaDeploy = this.createDynPluginFileUtil();
    		Map<String, Object> dynamicPluginExportResult = new HashMap<String, Object>(4);
    		String dynamicPluginFileUrl = dynamicPluginMetaDeploy.exportUrlFile(dynamicPluginIds.toArray(new String[0]), dynamicPluginExportResult);
    		fileUrls.add(dynamicPluginFileUrl);
    		// step2 -- 导出动态插件绑定
    		DynamicObject[] dynamicPluginBinds = BusinessDataServiceHelper.load("bos_dynpluginbind",
        			"objecttype",new QFilter("dynplugin", "in", 
        					dynamicPluginIds.stream().map(Long::parseLong).collect(Collectors.toList())).toArray());
    		// Bindings are exported only when plugins were found and at least one binding refers
    		// to them.
    		if(dynamicPluginBinds != null && dynamicPluginBinds.length > 0) {
    			List<String> dynamicPluginBindIds = Arrays.stream(dynamicPluginBinds).map(x -> x.getPkValue().toString()).collect(Collectors.toList());
    			CustomMetaDeploy dynamicPluginBindMetaDeploy = this.createDynPluginBindFileUtil();
        		Map<String, Object> dynamicPluginBindExportResult = new HashMap<String, Object>(4);
        		String dynamicPluginBindFileUrl = dynamicPluginBindMetaDeploy.exportUrlFile(dynamicPluginBindIds.toArray(new String[0]), dynamicPluginBindExportResult);
        		fileUrls.add(dynamicPluginBindFileUrl);
    		}
    	}
    	fileUrls = fileUrls.stream().map(EncreptSessionUtils::encryptSession).collect(Collectors.toList());
        return CustomApiResult.success(fileUrls);
    }
    
    /**
     * Protected, so a subclass can supply a different deploy; it and the binding factory below
     * differ only in their design entity classes and the "dynplug" or "dynplugbind" tag.
     */
    protected CustomMetaDeploy createDynPluginFileUtil() {
  		IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginDesignMeta.class);
  		IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginDesignMeta_Lang.class);
  		return new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplug");
  	}
    
    protected CustomMetaDeploy createDynPluginBindFileUtil() {
    	IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta.class);
    	IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta_Lang.class);
    	return new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplugbind");
    }

    private String convertPkIdByApp(String appId) {
        return AppReader.getAppIdByNumber(appId);
    }
    
    
    /**
     * 生成zip文件并上传临时文件系统
     * @param xmls key-文件名 value-文件内容
     * @param appNumber 应用编码
     * @return 临时文件的URL，未生成时为空串
     * @throws IOException 删除临时目录失败
     */
    private String createZipAndUpload(Map<String, byte[]> xmls, String appNumber) throws IOException {
        String zipUrl = "";
        File dataModelFolder = null;
        File zipFile = null;
        // 加锁，防止并发调用发布时共用的临时目录被相互覆盖
        try (Lock lock = LockFactory.create("kingscript-publishsql-uploadzip")){

            if(lock.lock()) {
                // Created before the app checks, so the finally block deletes it even when a blank
                // or unknown app number returns early.
                dataModelFolder = createSaveDir("datamodel");
                if(StringUtils.isBlank(appNumber)) {
                    logger.error("appNumber is empty " + appNumber);
                    return zipUrl;
                }
                AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
                if(null==appInfo) {
                    logger.error("app is not found " + appNumber);
                    return zipUrl;
                }
                String cloudNumber = appInfo.getCloudNum();
                // 构建文件保存的路径
                File appFolder = createSaveDir("datamodel" + File.separator + cloudNumber + File.separator + "1.5" + File.separator + "main" + File.separator
                        + appNumber + File.separator + "metadata");
                for(Map.Entry<String, byte[]> entry: xmls.entrySet()){
                    String scriptPath = entry.getKey();
                    byte[] scriptContent = entry.getValue();
                    flushToLocal(scriptPath, new ByteArrayInputStream(scriptContent), appFolder);
                }
                zipFile = ZipDirectory.gen(dataModelFolder, "datamodel.zip");
                try (InputStream in = new FileInputStream(zipFile)) {
                    DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
                    LocalDateTime now = LocalDateTime.now();
                    // The upload name carries a yyyyMMddHHmmss timestamp, so uploads made in
                    // different seconds get different names.
                    String zipName = "datamodel_" + now.format(df) + ".zip";
                    zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, in, 5000);
                } catch (FileNotFoundException e) {
                    logger.error("PublishService.createZipAndUpload-" + zipFile, e);
                }
            }
        } finally {
            // Cleanup runs on every path; a failed zip delete is only logged and does not change
            // the returned URL.
            if (dataModelFolder != null) {
                FileUtils.deleteDirectory(dataModelFolder);
            }
            if (zipFile != null && zipFile.exists()) {
                if(!zipFile.delete()){
                    logger.error("Delete datamodel.zip fail.");
                }
            }
        }
        return zipUrl;

    }
    
    /**
     * Resolves dirName under the user.home system property; an existing directory is reused, and
     * only a failed mkdirs raises KDBizException.
     */
    private static File createSaveDir(String dirName) {
        String property = System.getProperty("user.home");
        String filePath = kd.bos.util.FileUtils.cleanString(property + File.separator + dirName);
        File saveDir = new File(filePath);
        boolean mkdirsSuccess = true;
        if (!saveDir.exists()) {
            mkdirsSuccess = saveDir.mkdirs();
        }
        if (!mkdirsSuccess) {
            throw new KDBizException(new ErrorCode("", "Failed to create server temporary folder. Please check the server path permissions: " + filePath));
        }
        return saveDir;
    }
    
    /**
     * 元数据写入本地指定磁盘文件夹
     * @param fileName 文件名
     * @param in 文件内容
     * @param saveDir 保存目录
     * @return 写入文件的绝对路径
     */
    private static String flushToLocal(String fileName, InputStream in, File saveDir){
        // An existing file of the same name in saveDir is overwritten by FileOutputStream.
        File file = new File(saveDir, fileName);
        try(OutputStream fos = new FileOutputStream(file)){
            //开始读写文件流到本地
            BufferedInputStream fis = new BufferedInputStream(in);
            // Copies in 8192-byte chunks, writing only the len bytes each read returned, until
            // read gives -1.
            byte[] bt = new byte[8192];
            int len;
            while ((len = fis.read(bt)) != -1) {
                fos.write(bt, 0, len);
            }

            return file.getAbsolutePath();
        } catch (IOException io){
            // IO failures are wrapped in a KDException with code "-1"; any other exception is
            // logged with the file name and rethrown unchanged.
            throw new KDException(io,new ErrorCode("-1", "Exception occurred while writing XML to the metadata folder"));
        } catch (Exception e) {
            logger.error("PublishService.flushToLocal-" + fileName, e);
            throw e;
        }
    }

}
