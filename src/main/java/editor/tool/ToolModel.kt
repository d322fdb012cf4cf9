/*
 * Immutable value holding a tool's name and icon as Int ids, plus its ToolAdapter type. Equality
 * and hashing both use all three fields, so two instances built from the same arguments match in
 * sets and maps.
 */
package editor.tool

import com.yanzhenjie.album.app.views.adapters.ToolAdapter

/**
 * Model class for a tool item: name and icon resources plus the tool type.
 */
class ToolModel : Any {

    private val mToolName: Int
    private val mToolIcon: Int
    private val mToolType: ToolAdapter.ToolType

    constructor(toolName: Int, toolIcon: Int, toolType: ToolAdapter.ToolType) {
        mToolName = toolName
        mToolIcon = toolIcon
        mToolType = toolType
    }

    fun getToolName(): Int {
        return mToolName
    }

    fun getToolIcon(): Int {
        return mToolIcon
    }

    fun getToolType(): ToolAdapter.ToolType {
        return mToolType
    }

    override fun toString(): String {
        return "ToolModel(mToolName=$mToolName, mToolIcon=$mToolIcon, mToolType=$mToolType)"
    }

    /**
     * Identity is checked first, then each field in turn; the first mismatch returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolModel) return false

        if (mToolName != other.mToolName) return false
        if (mToolIcon != other.mToolIcon) return false
        if (mToolType != other.mToolType) return false

        return true
    }

    /**
     * Hashes the same fields that equals compares, so equal objects get equal hashes. For example,
     * name 1 and icon 2 give 31*(31*1+2) = 1023, plus the type's hash.
     */
    override fun hashCode(): Int {
        var result = mToolName
        result = 31 * result + mToolIcon
        result = 31 * result + mToolType.hashCode()
        return result
    }

}
