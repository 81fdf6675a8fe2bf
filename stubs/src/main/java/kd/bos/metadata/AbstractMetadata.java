// Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.AbstractMetadata: base of the metadata MetadataDao reads.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
