/*
 * Copies manually entered mall products (source '1') that have no protocol-entry row yet into the
 * product pool, its multilingual table and the protocol-entry table, as an upgrade step.
 * beforeExecuteSqlWithResult calls upgrade, which reads every candidate row once, turns each row
 * into three parameter arrays, and then inserts them in pages of Page_Index_Max rows. The three
 * parameter lists stay index-aligned, so one product sits at the same position in each list and
 * each page slices all three with the same bounds. Progress text builds up in a shared
 * StringBuilder and becomes the error info when the upgrade fails.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Runs as an upgrade hook, so the work happens in beforeExecuteSqlWithResult and no other
 * IUpgradeService method is overridden here.
 */
public class PmmProdPoolUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PmmProdPoolUpgradeService.class);

    /**
     * Page size for batch inserts, and also the number of entry ids requested per full page; it is
     * static and not final.
     */
    private static int Page_Index_Max = 5000;

    /**
     * Sets the result level to "warning" first. Any exception from upgrade is logged, its message
     * is appended to the progress text, and it is rethrown as a KDBizException carrying that text,
     * so the caller sees which batches finished before the failure.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbkey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行升级商品管理至商品池。", "PmmProdPoolUpgradeService_0", "scm-pmm-opplugin"));
            boolean upgradeResult = this.upgrade(dbkey,pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("执行升级商品管理至商品池脚本结束。", "PmmProdPoolUpgradeService_1", "scm-pmm-opplugin"));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("升级商品管理至商品池执行异常。", "PmmProdPoolUpgradeService_2", "scm-pmm-opplugin");
            logger.warn(errorInfo,e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * 商品管理数据升级至商品池
     * 将来源为“手工输入”的商品（fsource = '1'）且不存在于商品协议条目中的数据，
     * 分批写入商品池、商品池多语表及商品协议条目。
     */
    private boolean upgrade(String dbkey,StringBuilder pProcessInfo){
        // Inserts use the route built from dbkey, while both reads below go through the "pur"
        // route.
        DBRoute dbRoute = new DBRoute(dbkey);
        Date date = new Date();
        //获取总的的数据数量，用于分批处理
        String countSql = "select count(fid) id from t_mal_prod where fsource = '1'";
        int prodCount = 0;
        // count(fid) always returns exactly one row, so next() is read without a check; the alias
        // "id" is the column name read back.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("pur"), countSql);) {
            prodCount = ((Number) dataSet.next().get("id")).intValue();
        }
        //没有待升级的数据
        pProcessInfo.append(String.format(ResManager.loadKDString("商品更新数量为%s", "PmmProdPoolUpgradeService_3", "scm-pmm-opplugin"), prodCount)).append("\n");
        // The count covers every source-'1' product, including ones already in t_mal_prodentry, so
        // it can exceed the number actually inserted; zero means no rows to copy, and the upgrade
        // ends as a success.
        if (prodCount == 0) {
            return true;
        }
        // Capacity is sized from the broader count; the lists hold only the rows the filtered
        // query returns.
        List<Object[]> protocolProdPoolParams = new ArrayList<>(prodCount * 2);
        List<Object[]> protocolProdPoolLParams = new ArrayList<>(prodCount * 2);
        List<Object[]> prodEntryParams = new ArrayList<>(prodCount * 2);

            //来源为“手工输入”的商品（fsource = '1'），且不存在于商品协议条目(t_mal_prodentry)中的数据
            String goodsQuerySql = "select a.fid,a.fnumber,a.fname,a.ftaxprice,a.ftaxrate,a.ftaxrateid,a.fprice,a.funitid,a.fmallstatus,a.fstatus,b.fcreateorgid From t_mal_prod as A LEFT JOIN t_mal_prod_a as B on A.fid = B.fid Where A.fsource = '1' And A.fid not in (select fid from t_mal_prodentry)";
            // The NOT IN filter skips products that already have an entry, so a second run does
            // not insert the same products again.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(),DBRoute.of("pur"),goodsQuerySql)){
                for (Row prodDyn : dataSet){
                    Object[] protocolProdPoolParam = this.getProtocolProdPoolParam(prodDyn, date);
                    Object[] protocolProdPoolLParam = this.getProtocolProdPoolLParam(prodDyn);
                    Object[] prodEntryParam = this.getProdEntryParam(prodDyn);
                    protocolProdPoolParams.add(protocolProdPoolParam);
                    protocolProdPoolLParams.add(protocolProdPoolLParam);
                    prodEntryParams.add(prodEntryParam);
                }
            }
            //需要更新的总数
            pProcessInfo.append(String.format(ResManager.loadKDString("需更新商品总的数为%s", "PmmProdPoolUpgradeService_6", "scm-pmm-opplugin"), protocolProdPoolParams.size()));

            //分批遍历，每批 Page_Index_Max 条商品数据
            //商品数据需要超过多少页
            int pageCount = protocolProdPoolParams.size() / Page_Index_Max;
            // Rounds up: for example, 12001 rows gives 12001 / 5000 = 2 with remainder 1, so 3
            // pages, the last holding rows 10000 to 12000.
            if (protocolProdPoolParams.size() % Page_Index_Max != 0){
                pageCount = pageCount + 1;
            }
            pProcessInfo.append(String.format(ResManager.loadKDString("商品更新总页数为%s", "PmmProdPoolUpgradeService_4", "scm-pmm-opplugin"), pageCount)).append("\n");
            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                long[] prodPoolEntryIds = null;
                List<Object[]> protocolProdPoolSubList;
                List<Object[]> protocolProdPoolLSubList;
                List<Object[]> prodEntrySubList;
                // True only on a final, partial page; with 12001 rows, page 2 gives 3 * 5000 =
                // 15000 > 12001, so the slice runs from 10000 to the list end. Exact multiples
                // never take this branch.
                if ((pageIndex + 1) * Page_Index_Max > protocolProdPoolParams.size() ){
                    //如果集合数量不够切割，直接把剩余的放到集合中
                    prodPoolEntryIds = DBServiceHelper.genLongIds("T_MAL_PRODENTRY", protocolProdPoolParams.size());
                    protocolProdPoolSubList = protocolProdPoolParams.subList(pageIndex * Page_Index_Max, protocolProdPoolParams.size());
                    protocolProdPoolLSubList = protocolProdPoolLParams.subList(pageIndex * Page_Index_Max, protocolProdPoolLParams.size());
                    prodEntrySubList = prodEntryParams.subList(pageIndex * Page_Index_Max, prodEntryParams.size());
                } else {
                    //否则按照每批 Page_Index_Max 条更新一次，直到完成任务
                    prodPoolEntryIds = DBServiceHelper.genLongIds("T_MAL_PRODENTRY", Page_Index_Max);
                    // subList returns views, so later writes into the arrays, such as the entry id
                    // set in updateProdEntryTable, change the objects held in the full lists.
                    protocolProdPoolSubList = protocolProdPoolParams.subList(pageIndex * Page_Index_Max, (pageIndex + 1) * Page_Index_Max);
                    protocolProdPoolLSubList = protocolProdPoolLParams.subList(pageIndex * Page_Index_Max, (pageIndex + 1) * Page_Index_Max);
                    prodEntrySubList = prodEntryParams.subList(pageIndex * Page_Index_Max, (pageIndex + 1) * Page_Index_Max);
                }
                if (!protocolProdPoolSubList.isEmpty()) {
                    // The three inserts of a batch commit together, so a failure leaves none of its rows.
                    TXHandle batchTX = TX.requiresNew();
                    try {
                        this.updateProtocolProdPoolTable(dbRoute,protocolProdPoolSubList);
                        this.updateProtocolProdPoolLTable(dbRoute,protocolProdPoolLSubList);
                        this.updateProdEntryTable(dbRoute,prodEntrySubList,prodPoolEntryIds);
                    } catch (RuntimeException e) {
                        // Each batch runs in its own new transaction, so batches finished before a
                        // failure are not undone; the exception is rethrown after marking rollback
                        // so the whole upgrade stops.
                        batchTX.markRollback();
                        throw e;
                    } finally {
                        batchTX.close();
                    }
                }
                pProcessInfo.append(MessageFormat.format(ResManager.loadKDString("执行第{0}批次数据升级成功。", "PmmProdPoolUpgradeService_5", "scm-pmm-opplugin"), (pageIndex + 1))).append("\n");
            }
        return true;
    }

    /**
     * Builds the pool number from the product number and a fixed date string. For "ABCDE", 'C'
     * goes in at index 2 ("ABCCDE"), then the date plus '-' goes in at index 4, giving "ABCC", the
     * date, "-DE". Numbers of three characters or fewer get 'C' and the date appended, and null is
     * treated as empty.
     */
    private String codeRuleCreate (String number){
        String dateStr = "20230101";
        if (number == null) {
            number = "";
        }
        StringBuilder s = new StringBuilder(number);
        if (s.length()>3){
            s.insert(2, "C");
            s.insert(4, dateStr + "-");
        } else {
            s.append("C");
            s.append(dateStr);
        }
        return s.toString();
    }

    // 商品管理字段赋值到 商品池
    private Object[] getProtocolProdPoolParam (Row prodDyn, Date date){
        // The 25 slots must follow the column order of the insert in updateProtocolProdPoolTable
        // exactly, since they are bound by position.
        Object[] prodPoolParam = new Object[25];
        // The pool row reuses the product id as its own id and as its master id, which lets the
        // multilingual and entry rows point back to it.
        long id = prodDyn.getLong("fid");
        long masterid = prodDyn.getLong("fid");
        String number = this.codeRuleCreate(prodDyn.getString("fnumber"));
        String name = prodDyn.getString("fname");
        Object taxprice = prodDyn.get("ftaxprice");
        Object taxrateid = prodDyn.get("ftaxrateid");
        Object price = prodDyn.get("fprice");
        Object unitid = prodDyn.get("funitid");
        String status = prodDyn.getString("fstatus");
        // fgoodsid stays 0 unless the product status is "C", in which case it is the product's own
        // id.
        long goodsid = 0;
        if ("C".equals(status)){
            goodsid = prodDyn.getLong("fid");
        }
        Object taxrate = prodDyn.get("ftaxrate");
        //fmallstatus 为 A 或 B 时销售状态为 A，否则为 D
        String mallstatus = prodDyn.getString("fmallstatus");
        String salestatus = "D";
        if ("A".equals(mallstatus) || "B".equals(mallstatus)){
            salestatus = "A";
        }
        // Comes from t_mal_prod_a through the LEFT JOIN, and the same value fills both the create
        // and the audit organization slots.
        Long orgId = prodDyn.getLong("fcreateorgid");
        prodPoolParam[0] = id;//商品管理字段赋 FID
        prodPoolParam[1] = number;//商品管理字段赋 fnumber
        prodPoolParam[2] = name;//商品管理字段赋 fname
        prodPoolParam[3] = taxprice;//商品管理字段赋 ftaxprice
        prodPoolParam[4] = taxrateid;//商品管理字段赋 ftaxrateid
        prodPoolParam[5] = price;//商品管理字段赋 fprice
        prodPoolParam[6] = unitid;//商品管理字段赋 funitid
        prodPoolParam[7] = goodsid;//商品管理字段赋 fstatus为已创建则有fgoodsid
        prodPoolParam[8] = orgId;// 商品管理字段赋 商品管理创建组织 复制至 创建组织
        prodPoolParam[9] = orgId;// 商品管理字段赋 商品管理创建组织 复制至 审核组织
        prodPoolParam[10] = mallstatus;//商品管理字段赋 fmallstatus
        prodPoolParam[11] = salestatus;//商品管理字段赋 fsalestatus
        prodPoolParam[12] = "1";//商品管理字段赋 fcentralpurtype 默认为中心采购 1
        prodPoolParam[13] = "1";//商品管理字段赋 fplatform 默认为平台商品 1
        prodPoolParam[14] = "1";//商品管理字段赋 fenable
        prodPoolParam[15] = date;//商品管理字段赋 fmodifytime
        prodPoolParam[16] = date;//商品管理字段赋 fcreatetime
        prodPoolParam[17] = masterid;//商品池字段赋 商品管理的 fmasterid 等于自身
        prodPoolParam[18] = taxrate;//商品管理字段赋 ftaxrate
        prodPoolParam[19] = "C";//商品管理字段赋 fstatus
        prodPoolParam[20] = 0L;//商品池字段赋 fmallprotocolid 0
        prodPoolParam[21] = 0L;//商品池字段赋 fprotocolentryid 0
        prodPoolParam[22] = 1L;//商品管理字段赋 fcreatorid 默认 1
        prodPoolParam[23] = 1L;//商品管理字段赋 fmodifierid 默认 1
        prodPoolParam[24] = "1";//商品协议字段赋 fisgoodvisible 默认1
        return prodPoolParam;
    }

    //商品数据写入商品池
    private void updateProtocolProdPoolTable (DBRoute dbRoute,List<Object[]> protocolProdPoolSubList) {
        // Each pool row is inserted with fstatus "C", fenable "1" and zero protocol ids, as set in
        // getProtocolProdPoolParam.
        String insertSql = "insert into t_mal_protocolprodpool " +
                "(FID,fnumber,fname,ftaxprice,ftaxrateid,fprice,funitid,fgoodsid," +
                    "fcreateorgid,fauditorgid,fmallstatus,fsalestatus,fcentralpurtype,fplatform,"+
                    "fenable,fmodifytime,fcreatetime,fmasterid,ftaxrate,fstatus,fmallprotocolid," +
                    "fprotocolentryid,fcreatorid,fmodifierid,fisgoodvisible" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(dbRoute, insertSql, protocolProdPoolSubList);
    }

    // 商品管理字段赋值到 商品池 多语字段
    private Object[] getProtocolProdPoolLParam (Row prodDyn){
        // One zh_CN name row is written per product; other locales get no row from this upgrade.
        Object[] prodPoolLParam = new Object[4];
        long id = prodDyn.getLong("fid");
        String name = prodDyn.getString("fname");
        prodPoolLParam[0] = id;//商品管理字段赋 FID
        // fpkid is the product id as text, so each product gets one distinct string key.
        prodPoolLParam[1] = String.valueOf(id);//商品管理字段赋 FPKID
        prodPoolLParam[2] = "zh_CN";//商品管理字段赋 FLOCALEID
        prodPoolLParam[3] = name;//商品管理字段赋 fname
        return prodPoolLParam;
    }

    //商品管理多语字段更新至商品池多语字段
    private void updateProtocolProdPoolLTable (DBRoute dbRoute,List<Object[]> protocolProdPoolLSubList) {
        String insertSql = "insert into t_mal_protocolprodpool_l " +
                "(FID,fpkid,flocaleid,fname" +
                ") VALUES (?,?,?,?)";
        DB.executeBatch(dbRoute, insertSql, protocolProdPoolLSubList);
    }

    // 商品协议条目数据
    private Object[] getProdEntryParam (Row prodDyn){
        // Slot 4 (fentryid) is left null here and filled in by updateProdEntryTable once the
        // page's ids have been generated.
        Object[] prodEntryParam = new Object[5];
        long id = prodDyn.getLong("fid");
        prodEntryParam[0] = id;//商品管理字段赋 fid
        prodEntryParam[1] = 0L;//商品协议条目字段fseq
        prodEntryParam[2] = id;//商品协议条目字段fprodpoolid
        prodEntryParam[3] = 0L;//商品协议条目字段fprotocolid
        return prodEntryParam;
    }

    //生成商品协议条目数据
    private void updateProdEntryTable (DBRoute dbRoute,List<Object[]> prodEntrySubList, long[] prodPoolEntryIds) {
        //更新商品协议条目对应的商品协议条目主键
        for (int i = 0; i < prodEntrySubList.size(); i++) {
            // Assigns the i-th generated id to the i-th entry of the page, so prodPoolEntryIds
            // must hold at least as many ids as the page has rows.
            Object[] prodEntryParam = prodEntrySubList.get(i);
            prodEntryParam[4] = prodPoolEntryIds[i];
        }
        String insertSql = "insert into t_mal_prodentry " +
                "(FID,fseq,fprodpoolid,fprotocolid,fentryid" +
                ") VALUES (?,?,?,?,?)";
        // The entry row links the pool row (fprodpoolid equals the product id) to protocol id 0
        // with sequence 0.
        DB.executeBatch(dbRoute, insertSql, prodEntrySubList);
    }
}
