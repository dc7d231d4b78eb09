/*
 * Fixes the task target type to RemoteService for RemoteController's queued work.
 */
package app.valneren;

import nn.pp.common.RemoteService;

abstract class RemoteTask extends AbstractTask<RemoteService> {
}
