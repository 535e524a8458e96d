-- Platform tables read and written by the upgrade services (kd.scm.pmm.opplugin.PmmProdMatMappingUpgradeOp and
-- kd.scm.pmm.opplugin.upgrade.*), with only the columns their SQL uses. Loaded once by kd.bos.db.DB at first use.
-- As on the platform, codes default to ' ' and ids and orgs to 0 where a row may leave them out.

-- Goods (商品管理)
CREATE TABLE t_mal_prod (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ' NOT NULL,
    fname VARCHAR(255) DEFAULT ' ' NOT NULL,
    ftaxprice DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    ftaxrate DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    ftaxrateid BIGINT DEFAULT 0 NOT NULL,
    fprice DECIMAL(23, 10) DEFAULT 0 NOT NULL,
    funitid BIGINT DEFAULT 0 NOT NULL,
    fmallstatus VARCHAR(1) DEFAULT ' ' NOT NULL,
    fstatus VARCHAR(1) DEFAULT ' ' NOT NULL,
    fsource VARCHAR(1) DEFAULT ' ' NOT NULL,
    fsupplierid BIGINT DEFAULT 0 NOT NULL,
    fclassid BIGINT DEFAULT 0 NOT NULL,
    fprodmatmappingid BIGINT DEFAULT 0 NOT NULL,
    fprodmatmappingstatus VARCHAR(1) DEFAULT ' ' NOT NULL,
    fprodmatmappingtype VARCHAR(20) DEFAULT ' ' NOT NULL
);

-- Goods, split-off fields
CREATE TABLE t_mal_prod_a (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreateorgid BIGINT DEFAULT 0 NOT NULL
);

-- Goods to material mapping (商品物料对应关系)
CREATE TABLE t_mal_prodmatmapping (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgoodsid BIGINT DEFAULT 0 NOT NULL,
    fcategory BIGINT DEFAULT 0 NOT NULL,
    fmaterialid BIGINT DEFAULT 0 NOT NULL
);

-- Supplier admission (供应商准入)
CREATE TABLE t_mal_supenter (
    fsupplierid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fcfmstatus VARCHAR(1) DEFAULT ' ' NOT NULL
);

-- Goods pool (商品池) and its multilingual table
CREATE TABLE t_mal_protocolprodpool (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    ftaxprice DECIMAL(23, 10),
    ftaxrateid BIGINT,
    fprice DECIMAL(23, 10),
    funitid BIGINT,
    fgoodsid BIGINT,
    fcreateorgid BIGINT,
    fauditorgid BIGINT,
    fmallstatus VARCHAR(1),
    fsalestatus VARCHAR(1),
    fcentralpurtype VARCHAR(1),
    fplatform VARCHAR(1),
    fenable VARCHAR(1),
    fmodifytime TIMESTAMP,
    fcreatetime TIMESTAMP,
    fmasterid BIGINT,
    ftaxrate DECIMAL(23, 10),
    fstatus VARCHAR(1),
    fmallprotocolid BIGINT,
    fprotocolentryid BIGINT,
    fcreatorid BIGINT,
    fmodifierid BIGINT,
    fisgoodvisible VARCHAR(1)
);

CREATE TABLE t_mal_protocolprodpool_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(255)
);

-- Goods entries of protocols (商品协议条目)
CREATE TABLE t_mal_prodentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fseq INT DEFAULT 0 NOT NULL,
    fprodpoolid BIGINT DEFAULT 0 NOT NULL,
    fprotocolid BIGINT DEFAULT 0 NOT NULL
);

-- Comment strategy and invite template (商品评价策略, 邀评模板)
CREATE TABLE t_mal_commentstrategy (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreateorgid BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE t_mal_commenttemplate (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreateorgid BIGINT DEFAULT 0 NOT NULL
);

-- Org structure (组织结构): views and parent links
CREATE TABLE t_org_structure (
    forgid BIGINT DEFAULT 0 NOT NULL,
    fparentid BIGINT DEFAULT 0 NOT NULL,
    fviewid BIGINT DEFAULT 0 NOT NULL
);
