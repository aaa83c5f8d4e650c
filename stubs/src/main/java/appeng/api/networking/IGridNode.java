// Stand-in for AE2's grid node handle; the node itself lives in appeng.host.ManagedGridNode.
package appeng.api.networking;

public interface IGridNode {
}
