/*
 * A service subtype that adds nothing; construction registers it in the model.
 */
package com.fennerix.cim.core.grid;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class BasicExecutionService extends Service {
	public BasicExecutionService(ModelInstance model) {
		super(model);
	}
}
