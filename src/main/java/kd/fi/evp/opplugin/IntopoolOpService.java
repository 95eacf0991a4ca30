/*
 * Puts electronic vouchers into the pool. A default validator flags selected rows that are already
 * pooled, deleted, or whose voucherid matches no undeleted evp_voucher, and while doing so it
 * caches voucher ids, numbers and periods in instance fields. executeOperate depends on that cache
 * and on billType, so the validator must have run on the same instance first. For each row it
 * merges voucher JSON into the invoice JSON, converts the result to XBRL and uploads it. It then
 * stamps the pool fields on the row and saves all rows in one call.
 */
package kd.fi.evp.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.common.util.BuildFileUtils;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.FileUtils;

/**
 * 入池操作
 *
 */
public class IntopoolOpService extends EntityOperateService {
    private final static Log logger = LogFactory.getLog("evp.IntopoolOpService");

    /**
     * Set in addDefaultValidator and reused by executeOperate for the queries, the ticket type
     * lookup and the upload.
     */
    private String billType;

    /**
     * Filled by noVoucherids and keyed by evp_voucher billid, which is the value a bill row holds
     * in voucherid, so executeOperate can look them up with that value.
     */
    private Map<Object, String> voucherIdVoucherNo = new HashMap<>(16);
    private Map<Object, Long> voucherIdAndPeriod = new HashMap<>(16);

    /**
     * Every matched voucher billid, used to fetch all voucher JSON in one call, with duplicates
     * removed later through a HashSet.
     */
    private List<Object> voucherids = new ArrayList<>();

    public static final int BATCHNUM = 1000;

    private static final String ID = "id";
    private static final String BILLID = "billid";
    private static final String VOUCHERNO = "voucherno";
    private static final String ISINTOPOOL = "isintopool";
    private static final String ISDELETE = "isdelete";
    private static final String VOUCHERID = "voucherid";
    private static final String OPERATOR = "operator";
    private static final String XBRLURL = "xbrlurl";
    private static final String INTOPOOLDATE = "intopooldate";
    private static final String PERIOD = "period";
    private static final String SEQNO = "seqno";

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        fieldKeys.add(ID);
        fieldKeys.add(BILLID);
        fieldKeys.add(VOUCHERNO);
        fieldKeys.add(ISINTOPOOL);
        fieldKeys.add(VOUCHERID);
        fieldKeys.add(OPERATOR);
        fieldKeys.add(XBRLURL);
        fieldKeys.add(INTOPOOLDATE);
        fieldKeys.add(PERIOD);
        fieldKeys.add(SEQNO);
        // Added before calling super so that the loaded rows carry every field that executeOperate
        // reads or sets.
        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        // Captured here because this hook runs before executeOperate, and both the anonymous
        // validator and executeOperate rely on it.
        billType = this.billEntityType.getName();
        validators.add(new AbstractValidator() {

            @Override
            public void validate() {

                ExtendedDataEntity[] exDatas = this.getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(exDatas);
                // All selected keys are collected so that each of the three checks costs one query
                // rather than one per row.
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());

                // 已入池的单据
                List<Long> isintopoolids = getIntopoolids(billType, pkIds);
                // 未找到凭证的单据
                List<Long> noVoucherids = noVoucherids(billType, pkIds);
                // 已删除的单据
                List<Long> deletedids = getDeletedids(billType, pkIds);

                for (ExtendedDataEntity exData : exDatas) {
                    // The checks are independent, so a row can collect several errors: a pooled
                    // row that is also deleted gets both messages, whereas noVoucherids only looks
                    // at undeleted rows.
                    Long tempId = (Long) exData.getBillPkId();
                    Object billid = exData.getValue(BILLID);
                    if (deletedids.contains(tempId)) {
                        String err = String
                                .format(ResManager.loadKDString("已删除，操作失败。", "IntopoolOpService_0", "fi-evp-common"), billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                    if (isintopoolids.contains(tempId)) {
                        String err = String.format(ResManager.loadKDString("已入池，无需再重复入池。", "IntopoolOpService_1", "fi-evp-common"), billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                    if (noVoucherids.contains(tempId)) {
                        String err = String
                                .format(ResManager.loadKDString("找不到关联的凭证，入池失败。", "IntopoolOpService_2", "fi-evp-common"), billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                }
            }

            /**
             * 查询已入池的单据
             */
            private List<Long> getIntopoolids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<>(16);
                // The pool flag is compared as the string "1", the same value that executeOperate
                // sets.
                QFilter qFilter = new QFilter(ISINTOPOOL, "=", "1");
                QFilter idFilter = new QFilter(ID, "in", pkIds);

                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                        new QFilter[] {qFilter, idFilter}, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }

            /**
             * 查询已删除的单据
             */
            private List<Long> getDeletedids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<>(16);
                QFilter qFilter = new QFilter(ISDELETE, "=", "1");
                QFilter idFilter = new QFilter(ID, "in", pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                        new QFilter[] {qFilter, idFilter}, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }

            /**
             * 查询未找到凭证的单据，同时缓存凭证号与期间
             *
             * @param billType
             *            单据实体名
             * @param pkIds
             *            id集合
             * @return List<Long>
             */
            private List<Long> noVoucherids(String billType, List<Object> pkIds) {
                // Maps bill id to voucherid for the undeleted selected rows; entries whose voucher
                // is found are removed below, leaving only the rows to report.
                Map<Long, Object> billAndVoucher = new HashMap<>(16);
                QFilter idFilter = new QFilter(ID, "in", pkIds);
                QFilter notDeletedFilter = new QFilter(ISDELETE, "=", "0");
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType,
                        ID + "," + VOUCHERID, new QFilter[] {idFilter, notDeletedFilter}, null)) {
                    for (Row row : ds) {
                        billAndVoucher.put(row.getLong(ID), row.get(VOUCHERID));
                    }
                }
                // Matches evp_voucher rows whose billid equals a bill's voucherid, and reuses
                // notDeletedFilter so that deleted vouchers are excluded too.
                QFilter voucherFilter = new QFilter(BILLID, "in", billAndVoucher.values());
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "evp_voucher",
                        ID + "," + BILLID + "," + VOUCHERNO + "," + PERIOD,
                        new QFilter[] {voucherFilter, notDeletedFilter}, null)) {
                    for (Row row : ds) {
                        Object voucherid = row.get(BILLID);
                        // These caches are filled during validation, so they can also hold
                        // vouchers of rows that fail another check; executeOperate only looks up
                        // the voucherids of its own rows.
                        voucherids.add(voucherid);
                        voucherIdVoucherNo.put(voucherid, row.getString(VOUCHERNO));
                        voucherIdAndPeriod.put(voucherid, row.getLong(PERIOD));
                    }
                }
                // Example: bills 1→v10 and 2→v20 with only v10 found leaves {2}, so bill 2 gets
                // the missing-voucher error.
                billAndVoucher.entrySet().removeIf(entry -> voucherids.contains(entry.getValue()));
                return new ArrayList<>(billAndVoucher.keySet());
            }

        });
        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(DynamicObject[] dynamicObjects) {
        // 得到凭证信息
        Map<Object, JSONObject> voucherjson = BuildFileUtils.getVoucherJson(new HashSet<>(voucherids));

        // 获得票据信息
        List<DynamicObject> dyns = Arrays.asList(dynamicObjects);
        Set<Object> pkIds = dyns.stream().map(o -> o.get(ID)).collect(Collectors.toSet());
        // Invoice JSON keyed by bill id, fetched in one bulk call for all rows.
        Map<Object, JSONObject> invoiceJson = BuildFileUtils.getInvoiceJsonByPkId(billType, pkIds);
        Date date = new Date();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong(ID);
            Object billid = dynamicObject.get(BILLID);
            Object voucherid = dynamicObject.get(VOUCHERID);
            JSONObject json = invoiceJson.get(id);

            JSONObject vjson = voucherjson.get(voucherid);
            // A row without voucher JSON is only logged and skipped, so none of its pool fields
            // are set, although it is still passed to save.
            if (vjson == null) {
                logger.error("IntopoolOpService error billtype : {} billid : {}", billType, billid);
                continue;
            }
            // Lifts the accounting entity's credit code and name to the top level and nests the
            // whole voucher JSON under InformationOfAccountingDocumentsTuple; putAll overwrites
            // any invoice keys with the same names.
            JSONObject voucherFields = new JSONObject();
            voucherFields.put("UnifiedSocialCreditCodeOfAccountingEntity",
                    vjson.get("UnifiedSocialCreditCodeOfAccountingEntity"));
            voucherFields.put("NameOfAccountingEntity", vjson.get("NameOfAccountingEntity"));

            voucherFields.put("InformationOfAccountingDocumentsTuple", vjson);

            json.putAll(voucherFields);
            String ticketType = EVoucherModel.TICKETTYPEMAP.get(billType);
            // 数电普票、专票接收类型时，格式化RequestTime
            if ("einv_ord_receiver".equals(ticketType) || "einv_spcl_receiver".equals(ticketType)) {
                // For the two digital-invoice receiver types, RequestTime is turned into a
                // yyyy-MM-dd HH:mm:ss string before the XBRL conversion.
                json.put("RequestTime", DateFomatUtils.format(json.getDate("RequestTime"), "yyyy-MM-dd HH:mm:ss"));
            }
            // 专票、普票、机动车票接收类型且UniqueCodeOfInvoice为空时，取单据的seqno字段
            if (Arrays.asList("inv_spcl_receiver", "inv_ord_receiver", "inv_tlf_receiver").contains(ticketType)
                    && StringUtils.isBlank(json.get("UniqueCodeOfInvoice"))) {
                // For these three receiver types, a blank UniqueCodeOfInvoice is filled from the
                // row's seqno.
                json.put("UniqueCodeOfInvoice", dynamicObject.getString(SEQNO));
            }
            byte[] xbrlbytes = BuildFileUtils.json2Xbrl(json.toJSONString(), ticketType);
            // The uploaded file name is built from ticketType and the merged JSON, and the
            // returned URL is stored as xbrlurl.
            String xbrlurl = FileUtils.uploadFile(xbrlbytes, dynamicObject.getString(ID), billType,
                    EVoucherModel.createXBRLFilename(ticketType, json));

            // 入池操作
            dynamicObject.set(VOUCHERNO, voucherIdVoucherNo.get(voucherid));
            dynamicObject.set(PERIOD, voucherIdAndPeriod.get(voucherid));
            // Setting "1" here is what getIntopoolids checks for, so running the operation again
            // reports the row as already pooled.
            dynamicObject.set(ISINTOPOOL, "1");
            dynamicObject.set(INTOPOOLDATE, date);
            dynamicObject.set(OPERATOR, UserServiceHelper.getCurrentUserId());
            dynamicObject.set(XBRLURL, xbrlurl);

        }
        // A single save for the whole batch, made after the loop.
        SaveServiceHelper.save(dynamicObjects);
    }
}
