// Stand-in for the host platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the property names of a type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

public class DataEntityPropertyCollection extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
}
