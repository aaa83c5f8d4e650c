// Stand-in for AE2's callbacks from a grid node to its owner.
package appeng.api.networking;

public interface IGridNodeListener<T> {
	/** Data of the node that is saved with its owner changed (e.g. its owning player). */
	void onSaveChanges(T nodeOwner, IGridNode node);

	/** The node became powered/unpowered ({@link State#POWER}) or active/inactive ({@link State#CHANNEL}). */
	default void onStateChanged(T nodeOwner, IGridNode node, State state) {
	}

	/** The node joined another grid, or its grid gained or lost nodes. */
	default void onGridChanged(T nodeOwner, IGridNode node) {
	}

	enum State {
		POWER, CHANNEL
	}
}
