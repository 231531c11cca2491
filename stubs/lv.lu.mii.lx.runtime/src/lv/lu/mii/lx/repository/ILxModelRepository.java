// Stand-in for the Lx runtime bundle, which can't be had: only this type is used, by the
// UserCodePlaceHolder class that the New Lx Project wizard writes.
package lv.lu.mii.lx.repository;

public interface ILxModelRepository<A, B, C> {
}
