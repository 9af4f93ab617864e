package unnamed

interface AddCallback {
    fun onAdd(str: String)
}
