/*
 * Repeats a full program-guide request with the original channel, listener and context once the
 * token is refreshed; a failed refresh does nothing.
 */
package app.channels;

class FullProgramsTokenListener implements SessionManager.TokenCallback {
	final FullProgramsCallback owner;

	FullProgramsTokenListener(FullProgramsCallback owner) {
		this.owner = owner;
	}

	@Override
	public void onTokenRefreshFailed() {
	}

	@Override
	public void onTokenRefreshed() {
		ProgramRepository.updateFullPrograms(owner.context, owner.channel, owner.listener);
	}
}
