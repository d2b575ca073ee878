<?xml version="1.0" encoding="UTF-8"?>
<!-- Stands in for: the configuration of the custom tag <ui:frame> of the webapp generation plugin,
     read by the IDE's template editor and by the tag code (as tagConfig). -->
<Tag name="frame" defaultTitle="Content">
  <Attribute name="title" required="false" description="The title shown on top of the box"/>
</Tag>