// Stand-in for AE2's crafting CPU handle; the mod only passes null ("any free CPU").
package appeng.api.networking.crafting;

public interface ICraftingCPU {
}
