/*
 * Forwards AE grid node callbacks to the station that owns the node: a save request marks the
 * block entity changed, and both node state changes and grid changes call the same station refresh
 * method.
 */
package net.mcreator.appliedautomata.ae2;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;

import net.mcreator.appliedautomata.block.entity.DroneStationBlockEntity;

/** AE callbacks for a station: saves mark it changed, state and grid changes notify it. */
public final class StationNodeListener implements IGridNodeListener<DroneStationBlockEntity> {
	/**
	 * One stateless shared instance serves every station, since each callback receives its owner.
	 */
	public static final StationNodeListener INSTANCE = new StationNodeListener();

	private StationNodeListener() {
	}

	@Override
	public void onSaveChanges(DroneStationBlockEntity nodeOwner, IGridNode node) {
		nodeOwner.setChanged();
	}

	@Override
	public void onStateChanged(DroneStationBlockEntity nodeOwner, IGridNode node, State state) {
		nodeOwner.onGridStateChanged();
	}

	@Override
	public void onGridChanged(DroneStationBlockEntity nodeOwner, IGridNode node) {
		nodeOwner.onGridStateChanged();
	}
}
