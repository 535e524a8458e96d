// Stand-in for the maker's library kd.scm.common.constant.BillAssistConstant: ids of preset assistant data (here only the standard material classification).
package kd.scm.common.constant;

public interface BillAssistConstant {

    /** Id of the standard material classification (bd_materialgroup.standard / bd_materialgroupdetail.standard); scenarios use 1. */
    Long MATERIAL_STANDARD_ID = 1L;
}
