// Stand-in for the host platform's HRCoreBaseBillOp: an operation plug-in base with no behaviour of its own.
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class HRCoreBaseBillOp extends AbstractOperationServicePlugIn {
}
