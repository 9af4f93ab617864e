package unnamed

interface ReduceCallback {
    fun onReduce(str: String)
}
