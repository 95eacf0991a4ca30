/*
 * Builds a verification zip for one electronic voucher. The validator rejects a selection of more
 * than one row, and it flags rows whose xbrlurl is blank or whose org has no uniform social credit
 * code. endOperationTransaction then downloads the receiver XBRL and gets the issuer XBRL either
 * from the sourcexbrl URL or by extracting it from the original ofd/pdf attachment. It zips both
 * files in memory and saves the zip to the temp file cache. The download URL goes back through
 * operationResult's custom data. An issuer failure only leaves out the issuer entry, while a
 * failed receiver download fails the whole operation.
 */
package kd.fi.evp.opplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.evp.common.util.BuildFileUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.FileUtils;

/**
 * 电子凭证-导出验签zip包插件：
 * <p>调用前置条件：已生成xbrl文件，组织已维护统一社会信用代码</p>
 * <p>功能：将receiver与issuer两个xml打包为zip存入临时缓存，返回下载URL</p>
 *
 */
public class ExportVerifyZipOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ExportVerifyZipOp.class);
    private static final String XBRLURL = "xbrlurl";
    private static final String SOURCEXBRL = "sourcexbrl";
    private static final String ORG = "org";

    /**
     * Key under which the cached zip's download URL is put into operationResult's custom data, so
     * the caller must read the result with this same key.
     */
    public static final String DOWNLOAD_URL_KEY = "exportVerifyZipUrl";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the loaded data entities would not carry the fields that the
        // validator and endOperationTransaction read later.
        e.getFieldKeys().add(XBRLURL);
        e.getFieldKeys().add(ORG);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] exDatas = this.getDataEntities();
                // The whole selection is rejected by an exception instead of per-row messages,
                // because endOperationTransaction only ever exports dataEntities[0].
                if (exDatas.length > 1) {
                    throw new KDBizException(ResManager.loadKDString(
                            "仅支持导出一条电子凭证数据，请重新选择。",
                            "ExportVerifyZipOp_3", "fi-evp-opplugin"));
                }
                for (ExtendedDataEntity exData : exDatas) {
                    DynamicObject dyn = exData.getDataEntity();
                    String xbrlUrl = dyn.getString(XBRLURL);
                    if (StringUtils.isBlank(xbrlUrl)) {
                        // Both checks run for every row and each can add its own message, so a row
                        // that lacks both the file and the credit code reports two errors.
                        addErrorMessage(exData, ResManager.loadKDString(
                                "该电子凭证未生成xbrl文件，无法导出。",
                                "ExportVerifyZipOp_0", "fi-evp-opplugin"));
                    }
                    // endOperationTransaction repeats this same org lookup, so a row that passes
                    // here already has a non-blank code when it is read again.
                    Long orgId = dyn.getLong("org_id");
                    DynamicObject orgDyn = QueryServiceHelper.queryOne(
                            "bos_org", "uniformsocialcreditcode",
                            new QFilter("id", "=", orgId).toArray());
                    if (orgDyn == null || StringUtils.isBlank(orgDyn.getString("uniformsocialcreditcode"))) {
                        addErrorMessage(exData, ResManager.loadKDString(
                                "组织未维护统一社会信用代码，请前往企业建模-组织管理-业务单元-企业工商税务详情中维护。",
                                "ExportVerifyZipOp_1", "fi-evp-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty array returns early, and no download URL is set in the custom data.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only the first row is exported, since the validator has already limited the selection to
        // a single row.
        DynamicObject dyn = dataEntities[0];
        // 获取组织的统一社会信用代码
        Long orgId = dyn.getLong("org_id");
        DynamicObject orgDyn = QueryServiceHelper.queryOne(
                "bos_org", "uniformsocialcreditcode",
                new QFilter("id", "=", orgId).toArray());
        // The credit code names the zip: a code C gives receiver_C.zip.
        String socialCreditCode = orgDyn.getString("uniformsocialcreditcode");

        // 获取票据类型，用于生成zip内的文件名
        String entityName = billEntityType.getName();
        // ticketType is the prefix of both entry names, so a value T gives T_receiver.xml and
        // T_issuer.xml.
        String ticketType = EVoucherModel.EVP_TO_VERIFYFILENAME.get(entityName);

        try {
            // 1. 下载对方推来的xbrl（receiver）
            String xbrlUrl = dyn.getString(XBRLURL);
            // An IOException from this download jumps to the outer catch and fails the operation,
            // while the issuer downloads below catch their own errors.
            byte[] receiverXbrlBytes = FileUtils.downLoadHttpsFile(xbrlUrl);

            // 2. 获取开具端的xbrl（issuer），evp_bkrs跳过
            byte[] issuerXbrlBytes = null;
            // For evp_bkrs the zip holds only the receiver entry.
            if (!"evp_bkrs".equals(entityName)) {
                // The row is reloaded by id because sourcexbrl and fileurl_tag are not among the
                // fields prepared in onPreparePropertys.
                DynamicObject sourceData = QueryServiceHelper.queryOne(
                        entityName, "sourcexbrl,fileurl_tag",
                        new QFilter("id", "=", dyn.getLong("id")).toArray());

                // 先查sourcexbrl字段，否则从fileurl_tag原始文件解析
                String sourceXbrl = (sourceData != null) ? sourceData.getString(SOURCEXBRL) : null;
                // A non-empty sourcexbrl always wins, so fileurl_tag extraction is tried only when
                // sourcexbrl is null or empty, not when its download fails.
                if (StringUtils.isNotEmpty(sourceXbrl)) {
                    try {
                        issuerXbrlBytes = FileUtils.downLoadHttpsFile(sourceXbrl);
                    } catch (IOException ex) {
                        logger.error("获取开具端xbrl文件失败", ex);
                    }
                } else {
                    // sourcexbrl为空，从原始文件中解析开具端的xbrl
                    String fileUrl = (sourceData != null) ? sourceData.getString("fileurl_tag") : null;
                    if (StringUtils.isNotEmpty(fileUrl)) {
                        issuerXbrlBytes = extractIssuerFromOriginalFile(fileUrl, entityName);
                    }
                }
            }

            // 3. 打包为zip
            String receiverFileName = ticketType + "_receiver.xml";
            String issuerFileName = ticketType + "_issuer.xml";

            // Closing the ZipOutputStream at the end of try-with-resources writes the zip's
            // central directory, so baos.toByteArray() is only complete after that block.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                // 对方推来的xbrl
                ZipEntry receiverEntry = new ZipEntry(receiverFileName);
                zos.putNextEntry(receiverEntry);
                zos.write(receiverXbrlBytes);
                zos.closeEntry();

                // 开具端xbrl，没有则跳过
                if (issuerXbrlBytes != null && issuerXbrlBytes.length > 0) {
                    ZipEntry issuerEntry = new ZipEntry(issuerFileName);
                    zos.putNextEntry(issuerEntry);
                    zos.write(issuerXbrlBytes);
                    zos.closeEntry();
                }
            }

            // 4. 存入临时缓存
            String zipFileName = "receiver_" + socialCreditCode + ".zip";
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Saves the finished zip bytes under zipFileName and returns the URL that the front
            // end downloads from.
            String downloadUrl = tempFileCache.saveAsUrl(zipFileName, baos.toByteArray(), 7200);

            // 5. 下载URL通过operationResult返回前端
            operationResult.getCustomData().put(DOWNLOAD_URL_KEY, downloadUrl);
        } catch (IOException ex) {
            logger.error("导出电子凭证zip失败", ex);
            // Marks the operation as failed with a message, and no URL is put into the custom
            // data.
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString(
                    "导出电子凭证zip失败。",
                    "ExportVerifyZipOp_2", "fi-evp-opplugin"));
        }
    }

    /**
     * 从原始文件（ofd/pdf）中解析开具端XBRL
     * <p>sourcexbrl为空时，从fileurl_tag下载原始文件并调用extractXBRL提取issuer xbrl</p>
     *
     * @param fileUrl    原始文件存储URL
     * @param entityName 单据实体名
     * @return issuer xbrl字节，解析失败返回null
     */
    private byte[] extractIssuerFromOriginalFile(String fileUrl, String entityName) {
        // Declared outside the try so that the finally block can remove the directory whichever
        // return path is taken.
        Path tempDir = null;
        try {
            // 获取原始文件名
            List<String> fileUrls = Collections.singletonList(fileUrl);
            // Looks up the attachment name for this storage URL, and that name decides both
            // whether the file is processed and the name it is written under.
            Map<String, String> fileNameMap = FileUtils.getattachName(entityName, fileUrls);
            String fileName = fileNameMap.get(fileUrl);
            if (StringUtils.isEmpty(fileName)) {
                logger.warn("未查询到原文件附件名，fileUrl: {}", fileUrl);
                return null;
            }

            // 下载原始文件
            byte[] fileBytes = FileUtils.downLoadHttpsFile(fileUrl);
            // Empty or missing content returns early, before any temp directory has been created.
            if (fileBytes == null || fileBytes.length == 0) {
                return null;
            }

            // 只处理ofd/pdf类型
            if (!fileName.endsWith(".ofd") && !fileName.endsWith(".pdf")) {
                return null;
            }

            // 写入临时目录，附件名只取文件名部分，避免写出临时目录
            tempDir = Files.createTempDirectory("evp_verify_");
            // Backslashes become forward slashes so that the paths joined below use one separator
            // on every platform.
            String tempDirPath = tempDir.toString().replace('\\', '/');
            // getName() drops any directory part of the attachment name, so a/b/x.ofd is written
            // as x.ofd directly inside the temp directory.
            String originalFilePath = tempDirPath + "/" + new File(fileName).getName();
            String issuerXbrlPath = tempDirPath + "/issuer.xml";
            FileUtils.writeToFile(fileBytes, originalFilePath);

            // 调用extractXBRL提取issuer xbrl
            try {
                // Any failure here, including an Error, is only logged, and success is judged
                // afterwards by whether issuer.xml exists and is non-empty.
                BuildFileUtils.extractXBRL(originalFilePath, issuerXbrlPath);
            } catch (Throwable t) {
                logger.error("extractXBRL failed: {}", originalFilePath, t);
            }

            // 读取提取的issuer xbrl
            File issuerFile = new File(issuerXbrlPath);
            if (issuerFile.exists() && issuerFile.length() > 0) {
                // The bytes are read before the finally block deletes the directory and its files.
                return Files.readAllBytes(issuerFile.toPath());
            }
            return null;
        } catch (Throwable ex) {
            logger.error("从原文件解析开具端xbrl失败", ex);
            return null;
        } finally {
            cleanTempDir(tempDir);
        }
    }

    /**
     * 清理临时目录及其下的文件
     *
     * @param tempDir 待清理的临时目录，null直接跳过
     */
    private void cleanTempDir(Path tempDir) {
        if (tempDir == null) {
            return;
        }
        try {
            File dir = tempDir.toFile();
            // Only direct children are deleted and the delete results are ignored, so a file that
            // cannot be removed keeps dir.delete() from removing the directory.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            dir.delete();
        } catch (Exception ex) {
            // 清理临时文件失败不影响主流程，仅记录日志
            logger.error("清理临时文件失败", ex);
        }
    }
}
