<Tag kind="panel"/>
