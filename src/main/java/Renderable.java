/**
 * Marker interface that adds no members to IndexTable.
 */
public interface Renderable  extends IndexTable 
{
}
