/*
 * Base for engines over TcvatEngineModel, giving each engine object its own DraftService that
 * subclasses use for draft risk information.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine;

import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public abstract class AbstractZlbEngine implements IEngine<TcvatEngineModel> {


    protected DraftService draftService = new DraftService();

}
